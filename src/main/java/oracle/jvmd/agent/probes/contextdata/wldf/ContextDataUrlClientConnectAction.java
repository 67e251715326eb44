/*
 * Tracks URL client connect calls as HTTP actions on the current thread. Entry runs the superclass
 * work, wraps a non-null this-object in a UrlClientExtractor, hands it to the shared handler and
 * marks an HTTP action as started. Exit marks the HTTP action ended, then delegates to the
 * superclass. Each hook is timed by the class's static statistics object and logs any Throwable
 * rather than rethrowing it.
 */
package oracle.jvmd.agent.probes.contextdata.wldf;

import com.oracle.jvmd.repackaged.instrumentor.instrumentation.LocalHolder;

import oracle.jvmd.agent.api.ActionStatistics;
import oracle.jvmd.agent.contextdata.common.ActionStatisticsCollector;
import oracle.jvmd.agent.contextdata.common.AgentLogger;
import oracle.jvmd.agent.contextdata.common.ContextData;
import oracle.jvmd.agent.contextdata.common.ContextDataObject;
import oracle.jvmd.agent.contextdata.common.RequestData;
import oracle.jvmd.agent.contextdata.urlclient.UrlClientExtractor;
import oracle.jvmd.agent.instrumentation.actions.APMActionState;
import oracle.jvmd.agent.probes.contextdata.system.ContextDataInfo;

public class ContextDataUrlClientConnectAction extends ContextDataAction implements ContextDataInfo {

  private static ActionStatistics actionStatistics = ActionStatisticsCollector.generateActionStatisticsObject("ContextDataUrlClientConnectAction");
  
  public ContextDataUrlClientConnectAction() {
    super();
  }

  @Override
  public void preProcess(LocalHolder lh, APMActionState actionState) {
    try {
      actionStatistics.actionStarted();
      super.preProcess(lh, actionState);
      Object object = getThis(lh, actionState);
      // The HTTP start mark is inside this check, so a null this-object records neither an
      // extractor nor a start.
      if (object != null) {
        ContextDataObject contextDataObject = new UrlClientExtractor(object);
        CONTEXTDATA_HANDLER.handleObjectPreProcess(contextDataObject);
        // record the start of an HTTP action for this thread
        ContextData.getInstance().actionStartedInCurrentThread(RequestData.ActionType.HTTP_ACTION);
       }
    } catch (Throwable t) {
      // Make sure no exception escapes
      AgentLogger.getInstance().logException("Exception in ContextDataUrlClientConnectAction.preProcess", t);
    } finally {
      actionStatistics.actionEnded(0);
    }
  }

  @Override
  public void postProcess(LocalHolder lh, APMActionState actionState, Throwable ex) {
    try {
      actionStatistics.actionStarted();
      // record the end of the HTTP action for this thread
      ContextData.getInstance().actionEndedInCurrentThread(RequestData.ActionType.HTTP_ACTION);
      // Runs after the HTTP end mark, so a failure here cannot prevent it. Unlike the JDBC action,
      // no extractor is looked up or completed on exit.
      super.postProcess(lh, actionState, ex);
    } catch (Throwable t) {
      // Make sure no exception escapes
      AgentLogger.getInstance().logException("Exception in ContextDataUrlClientConnectAction.postProcess", t);
    } finally {
      actionStatistics.actionEnded();
    }
  }
}
