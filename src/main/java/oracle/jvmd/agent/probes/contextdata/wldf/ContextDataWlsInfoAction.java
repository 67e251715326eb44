/*
 * Passes context for an intercepted call to the shared context-data handler. Entry wraps the
 * non-null this-object in a WlsInfoExtractor after the superclass entry work; exit only delegates
 * to the superclass. No action type is tracked and nothing is completed on exit. Both hooks record
 * timing in the class's static statistics object and log any Throwable rather than letting it
 * reach the instrumented code.
 */
package oracle.jvmd.agent.probes.contextdata.wldf;

import com.oracle.jvmd.repackaged.instrumentor.instrumentation.LocalHolder;

import oracle.jvmd.agent.api.ActionStatistics;
import oracle.jvmd.agent.contextdata.common.ActionStatisticsCollector;
import oracle.jvmd.agent.contextdata.common.AgentLogger;
import oracle.jvmd.agent.contextdata.common.ContextDataObject;
import oracle.jvmd.agent.contextdata.wls.WlsInfoExtractor;
import oracle.jvmd.agent.instrumentation.actions.APMActionState;
import oracle.jvmd.agent.probes.contextdata.system.ContextDataInfo;

public class ContextDataWlsInfoAction extends ContextDataAction implements ContextDataInfo {

  private static ActionStatistics actionStatistics = ActionStatisticsCollector.generateActionStatisticsObject("ContextDataWlsInfoAction");
  
  public ContextDataWlsInfoAction() {
    super();
  }
  
  @Override
  public void preProcess(LocalHolder lh, APMActionState actionState) {
    try {
      actionStatistics.actionStarted();
      super.preProcess(lh, actionState);
      Object object = getThis(lh, actionState);
      if (object != null) {
        ContextDataObject contextDataObject = new WlsInfoExtractor(object);
        CONTEXTDATA_HANDLER.handleObjectPreProcess(contextDataObject);
      }
    } catch (Throwable t) {
      // Make sure no exception escapes
      AgentLogger.getInstance().logException("Exception in ContextDataWlsInfoAction.preProcess", t);
    } finally {
      // preProcess reports 0 to actionEnded, while postProcess uses the no-argument form, as the
      // other actions in this package do.
      actionStatistics.actionEnded(0);
    }
  }
  
  @Override
  public void postProcess(LocalHolder lh, APMActionState actionState, Throwable ex) {
    try {
      actionStatistics.actionStarted();
      super.postProcess(lh, actionState, ex);
    } catch (Throwable t) {
      // Make sure no exception escapes
      AgentLogger.getInstance().logException("Exception in ContextDataWlsInfoAction.postProcess", t);
    } finally {
      actionStatistics.actionEnded();
    }
  }
}
