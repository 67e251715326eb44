/*
 * Wraps an intercepted JDBC statement call. On entry it builds a JdbcStatementExtractor over the
 * call's this-object, hands it to the shared context-data handler and marks a JDBC action as
 * started on the current thread. On exit it marks the action ended, looks up the extractor for the
 * same object on this thread and flags it complete, then delegates to the superclass. Both hooks
 * are timed through one static statistics object and log every Throwable instead of rethrowing it.
 */
package oracle.jvmd.agent.probes.contextdata.wldf;

import com.oracle.jvmd.repackaged.instrumentor.instrumentation.LocalHolder;

import oracle.jvmd.agent.api.ActionStatistics;
import oracle.jvmd.agent.contextdata.common.ActionStatisticsCollector;
import oracle.jvmd.agent.contextdata.common.AgentLogger;
import oracle.jvmd.agent.contextdata.common.ContextData;
import oracle.jvmd.agent.contextdata.common.ContextDataObject;
import oracle.jvmd.agent.contextdata.common.RequestData;
import oracle.jvmd.agent.contextdata.jdbc.JdbcStatementExtractor;
import oracle.jvmd.agent.instrumentation.actions.APMActionState;
import oracle.jvmd.agent.probes.contextdata.system.ContextDataInfo;

public class ContextDataJdbcAction extends ContextDataAction implements ContextDataInfo {

  /**
   * Shared by all instances of this action. Each hook calls actionStarted inside the try and
   * actionEnded in finally, so the end is recorded even when the body throws.
   */
  private static ActionStatistics actionStatistics = ActionStatisticsCollector.generateActionStatisticsObject("ContextDataJdbcAction");
  
  public ContextDataJdbcAction() {
    super();
  }
  
  @Override
  public void preProcess(LocalHolder lh, APMActionState actionState) {
    try {
      actionStatistics.actionStarted();
      super.preProcess(lh, actionState);
      Object object = getThis(lh, actionState);
      // Without a this-object, no extractor is created and no JDBC start is marked; only the
      // superclass entry work has run.
      if (object != null) {
        ContextDataObject contextDataObject = new JdbcStatementExtractor(object);
        CONTEXTDATA_HANDLER.handleObjectPreProcess(contextDataObject);
        // record the start of a JDBC action for this thread
        ContextData.getInstance().actionStartedInCurrentThread(RequestData.ActionType.JDBC_ACTION);
      }
    } catch (Throwable t) {
      // Make sure no exception escapes
      AgentLogger.getInstance().logException("Exception in ContextDataJdbcAction.preProcess", t);
    } finally {
      actionStatistics.actionEnded(0);
    }
  }
  
  @Override
  public void postProcess(LocalHolder lh, APMActionState actionState, Throwable ex) {
    try {
      actionStatistics.actionStarted();
      Object jdbcObject = getThis(lh, actionState);
      // record the end of the JDBC action for this thread
      ContextData.getInstance().actionEndedInCurrentThread(RequestData.ActionType.JDBC_ACTION);
      // The lookup is keyed by the same this-object used in preProcess. A null result skips
      // setComplete, but super.postProcess still runs.
      JdbcStatementExtractor jdbcInfoExtractor = (JdbcStatementExtractor)
              ContextData.getInstance().getContextDataObjectForCurrentThread(jdbcObject);
      if (jdbcInfoExtractor != null) {
        jdbcInfoExtractor.setComplete();
      }
      super.postProcess(lh, actionState, ex);
    } catch (Throwable t) {
      // Make sure no exception escapes
      AgentLogger.getInstance().logException("Exception in ContextDataJdbcAction.postProcess", t);
    } finally {
      actionStatistics.actionEnded();
    }
  }
}
