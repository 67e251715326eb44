/*
 * Context-data probe for I/O calls. On entry the instrumented object and the name of the called
 * method are wrapped in an IoInfoExtractor and handed to the shared handler, and on exit the base
 * class releases the object. Both steps are counted in one class-wide statistics object, and every
 * exception is logged rather than passed to the instrumented code.
 */
package oracle.jvmd.agent.probes.contextdata.wldf;

import com.oracle.jvmd.repackaged.instrumentor.instrumentation.LocalHolder;

import oracle.jvmd.agent.api.ActionStatistics;
import oracle.jvmd.agent.contextdata.common.ActionStatisticsCollector;
import oracle.jvmd.agent.contextdata.common.AgentLogger;
import oracle.jvmd.agent.contextdata.common.ContextDataObject;
import oracle.jvmd.agent.contextdata.io.IoInfoExtractor;
import oracle.jvmd.agent.instrumentation.actions.APMActionState;
import oracle.jvmd.agent.probes.contextdata.system.ContextDataInfo;

public class ContextDataIoInfoAction extends ContextDataAction implements ContextDataInfo {
  private static ActionStatistics actionStatistics =
    ActionStatisticsCollector.generateActionStatisticsObject("ContextDataIoInfoAction");

  public ContextDataIoInfoAction() {
    super();
  }

  public void preProcess(LocalHolder localHolder, APMActionState actionState) {
    try {
      actionStatistics.actionStarted();
      super.preProcess(localHolder, actionState);
      Object object = getThis(localHolder, actionState);
      // Read before the null check, so the extractor receives the called method's name; a null
      // localHolder or join point throws here and is caught and logged below.
      String methodName = localHolder.jp.getMethodName();
      if (object != null) {
        ContextDataObject contextDataObject = new IoInfoExtractor(object, methodName);
        CONTEXTDATA_HANDLER.handleObjectPreProcess(contextDataObject);
      }
    } catch (Throwable th) {
      AgentLogger.getInstance().logException("Exception in ContextDataIoInfoAction.preProcess",
                                             th);
      // We should not throw exceptions from here !!!!
    } finally {
      // Runs even after an exception, so the start count stays paired with an end.
      actionStatistics.actionEnded(0);
    }
  }

  public void postProcess(LocalHolder localHolder, APMActionState actionState,
                          Throwable throwable) {
    try {
      actionStatistics.actionStarted();
      super.postProcess(localHolder, actionState, throwable);
    } catch (Throwable th) {
      AgentLogger.getInstance().logException("Exception in ContextDataIoInfoAction.postProcess",
                                             th);
      // We should not throw exceptions from here !!!!
    } finally {
      // Closes the exit count in every case, including when the base class throws.
      actionStatistics.actionEnded();
    }
  }
}
