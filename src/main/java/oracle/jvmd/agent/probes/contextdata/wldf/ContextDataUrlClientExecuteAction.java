/*
 * Hands context data to the handler for URL client execute calls only when the client is about to
 * reach a remote server. Entry wraps the this-object in a UrlClientExtractor, asks
 * isAboutToAccessRemoteServer, and passes it to the shared handler only on true. Exit just
 * delegates to the superclass. No action type is marked on the thread here, and any Throwable is
 * logged, not rethrown.
 */
package oracle.jvmd.agent.probes.contextdata.wldf;

import com.oracle.jvmd.repackaged.instrumentor.instrumentation.LocalHolder;

import oracle.jvmd.agent.api.ActionStatistics;
import oracle.jvmd.agent.contextdata.common.ActionStatisticsCollector;
import oracle.jvmd.agent.contextdata.common.AgentLogger;
import oracle.jvmd.agent.contextdata.urlclient.UrlClientExtractor;
import oracle.jvmd.agent.instrumentation.actions.APMActionState;
import oracle.jvmd.agent.probes.contextdata.system.ContextDataInfo;

public class ContextDataUrlClientExecuteAction extends ContextDataAction implements ContextDataInfo {

  private static ActionStatistics actionStatistics = ActionStatisticsCollector.generateActionStatisticsObject("ContextDataUrlClientExecuteAction");
  
  public ContextDataUrlClientExecuteAction() {
    super();
  }

  @Override
  public void preProcess(LocalHolder lh, APMActionState actionState) {
    try {
      actionStatistics.actionStarted();
      super.preProcess(lh, actionState);
      Object object = getThis(lh, actionState);
      if (object != null) {
        UrlClientExtractor contextDataObject = new UrlClientExtractor(object);
        boolean isAboutToAccess = contextDataObject.isAboutToAccessRemoteServer();
        // On false, the extractor is dropped and the handler never sees it, although the
        // superclass entry work has already run.
        if (isAboutToAccess) {
          CONTEXTDATA_HANDLER.handleObjectPreProcess(contextDataObject);
        }
       }
    } catch (Throwable t) {
      // Make sure no exception escapes
      AgentLogger.getInstance().logException("Exception in ContextDataUrlClientExecuteAction.preProcess", t);
    } finally {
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
      AgentLogger.getInstance().logException("Exception in ContextDataUrlClientExecuteAction.postProcess", t);
    } finally {
      actionStatistics.actionEnded();
    }
  }
}
