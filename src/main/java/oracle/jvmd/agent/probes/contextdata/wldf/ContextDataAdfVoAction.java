/*
 * Context-data probe for ADF view objects. On entry the instrumented object is wrapped in an
 * AdfVoExtractor and given to the shared handler, and on exit the base class releases it. Counting
 * in a class-wide statistics object brackets both steps, and any exception is logged rather than
 * passed back to the instrumented code.
 */
package oracle.jvmd.agent.probes.contextdata.wldf;

import com.oracle.jvmd.repackaged.instrumentor.instrumentation.LocalHolder;

import oracle.jvmd.agent.api.ActionStatistics;
import oracle.jvmd.agent.contextdata.adf.AdfVoExtractor;
import oracle.jvmd.agent.contextdata.common.ActionStatisticsCollector;
import oracle.jvmd.agent.contextdata.common.AgentLogger;
import oracle.jvmd.agent.contextdata.common.ContextDataObject;
import oracle.jvmd.agent.instrumentation.actions.APMActionState;
import oracle.jvmd.agent.probes.contextdata.system.ContextDataInfo;

/**
 * Probe action for extracting context data from ADF View Objects
 */
public class ContextDataAdfVoAction extends ContextDataAction implements ContextDataInfo {

  private static ActionStatistics actionStatistics =
    ActionStatisticsCollector.generateActionStatisticsObject("ContextDataAdfVoAction");


  public ContextDataAdfVoAction() {
    super();
  }

  @Override
  public void preProcess(LocalHolder localHolder, APMActionState actionState) {
    try {
      actionStatistics.actionStarted();
      // The base class marks the current thread first, so that state is in place before the
      // extractor is registered.
      super.preProcess(localHolder, actionState);
      Object object = getThis(localHolder, actionState);
      // Without a target object there is nothing to extract, so only the thread mark is made.
      if (object != null) {
        ContextDataObject contextDataObject = new AdfVoExtractor(object);
        CONTEXTDATA_HANDLER.handleObjectPreProcess(contextDataObject);
      }
    } catch (Throwable th) {
      AgentLogger.getInstance().logException("Exception in ContextDataAdfVoAction.preProcess",
                                             th);
      // We should not throw exceptions from here !!!!
    } finally {
      // Runs even after an exception, so each actionStarted is matched by an end.
      actionStatistics.actionEnded(0);
    }
  }

  public void postProcess(LocalHolder localHolder, APMActionState actionState,
                          Throwable throwable) {
    try {
      actionStatistics.actionStarted();
      super.postProcess(localHolder, actionState, throwable);
    } catch (Throwable th) {
      AgentLogger.getInstance().logException("Exception in ContextDataAdfVoAction.postProcess",
                                             th);
      // We should not throw exceptions from here !!!!
    } finally {
      actionStatistics.actionEnded();
    }
  }
}
