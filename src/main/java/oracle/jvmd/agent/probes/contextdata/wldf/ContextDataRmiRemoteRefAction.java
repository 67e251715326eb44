/*
 * Tracks RMI remote reference calls as RMI actions on the current thread. Entry runs the
 * superclass work, wraps a non-null this-object in an RmiRemoteRefExtractor, hands it to the
 * shared handler and marks an RMI action as started. Exit marks the RMI action ended before
 * delegating to the superclass. Each hook is timed by the class's static statistics object and
 * logs any Throwable instead of letting it reach the instrumented call.
 */
package oracle.jvmd.agent.probes.contextdata.wldf;

import com.oracle.jvmd.repackaged.instrumentor.instrumentation.LocalHolder;

import oracle.jvmd.agent.api.ActionStatistics;
import oracle.jvmd.agent.contextdata.common.ActionStatisticsCollector;
import oracle.jvmd.agent.contextdata.common.AgentLogger;
import oracle.jvmd.agent.contextdata.common.ContextData;
import oracle.jvmd.agent.contextdata.common.ContextDataObject;
import oracle.jvmd.agent.contextdata.common.RequestData;
import oracle.jvmd.agent.contextdata.rmi.RmiRemoteRefExtractor;
import oracle.jvmd.agent.instrumentation.actions.APMActionState;
import oracle.jvmd.agent.probes.contextdata.system.ContextDataInfo;

public class ContextDataRmiRemoteRefAction extends ContextDataAction implements ContextDataInfo {

  private static ActionStatistics actionStatistics = ActionStatisticsCollector.generateActionStatisticsObject("ContextDataRmiRemoteRefAction");
  
  public ContextDataRmiRemoteRefAction() {
    super();
  }
  
  @Override
  public void preProcess(LocalHolder lh, APMActionState actionState) {
    try {
      actionStatistics.actionStarted();
      super.preProcess(lh, actionState);
      Object object = getThis(lh, actionState);
      // The start mark sits inside this check, so a null this-object records neither an extractor
      // nor an RMI start.
      if (object != null) {
        ContextDataObject contextDataObject = new RmiRemoteRefExtractor(object);
        CONTEXTDATA_HANDLER.handleObjectPreProcess(contextDataObject);
        // record the start of an RMI action for this thread
        ContextData.getInstance().actionStartedInCurrentThread(RequestData.ActionType.RMI_ACTION);
      }
    } catch (Throwable t) {
      // Make sure no exception escapes
      AgentLogger.getInstance().logException("Exception in ContextDataRmiRemoteRefAction.preProcess", t);
    } finally {
      actionStatistics.actionEnded(0);
    }
  }
  
  @Override
  public void postProcess(LocalHolder lh, APMActionState actionState, Throwable ex) {
    try {
      actionStatistics.actionStarted();
      // record the end of the RMI action for this thread
      ContextData.getInstance().actionEndedInCurrentThread(RequestData.ActionType.RMI_ACTION);
      // Runs after the end mark, so the RMI end is recorded even if the superclass hook throws. No
      // extractor is looked up or completed here.
      super.postProcess(lh, actionState, ex);
    } catch (Throwable t) {
      // Make sure no exception escapes
      AgentLogger.getInstance().logException("Exception in ContextDataRmiRemoteRefAction.postProcess", t);
    } finally {
      actionStatistics.actionEnded();
    }
  }
}
