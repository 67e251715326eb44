/*
 * Context-data probe for ADF entity objects. On entry it wraps the instrumented object in an
 * AdfEoExtractor and passes it to the shared handler, and on exit it releases the object through
 * the base class. Every call is counted in a statistics object shared by all instances, and every
 * exception is caught and logged so that none reaches the instrumented method. At FINER level,
 * both entry and exit also log the class, the method and the entity object name.
 */
package oracle.jvmd.agent.probes.contextdata.wldf;

import com.oracle.jvmd.repackaged.instrumentor.instrumentation.LocalHolder;

import java.util.logging.Level;

import oracle.jvmd.agent.api.ActionStatistics;
import oracle.jvmd.agent.contextdata.adf.AdfEoExtractor;
import oracle.jvmd.agent.contextdata.common.ActionStatisticsCollector;
import oracle.jvmd.agent.contextdata.common.AgentLogger;
import oracle.jvmd.agent.contextdata.common.ContextDataObject;
import oracle.jvmd.agent.contextdata.common.ObjectExplorer;
import oracle.jvmd.agent.instrumentation.actions.APMActionState;
import oracle.jvmd.agent.probes.contextdata.system.ContextDataInfo;

/**
 * Probe action for extracting context data from ADF Entity Objects
 */
public class ContextDataAdfEoAction extends ContextDataAction implements ContextDataInfo {

  /**
   * Created once for the class under the name ContextDataAdfEoAction, so all instances report into
   * the same statistics object.
   */
  private static ActionStatistics actionStatistics =
    ActionStatisticsCollector.generateActionStatisticsObject("ContextDataAdfEoAction");

  public ContextDataAdfEoAction() {
    super();
  }

  @Override
  public void preProcess(LocalHolder localHolder,
                         APMActionState actionState) {
    try {
      // Counting starts before any work, and the finally block always ends it, so starts and ends
      // stay paired even when processing throws.
      actionStatistics.actionStarted();
      super.preProcess(localHolder, actionState);
      Object object = getThis(localHolder, actionState);
      if (object != null) {
        printInfo("Enter", localHolder, actionState);
        ContextDataObject contextDataObject = new AdfEoExtractor(object);
        CONTEXTDATA_HANDLER.handleObjectPreProcess(contextDataObject);
      }
    } catch (Throwable th) {
      AgentLogger.getInstance().logException("Exception in ContextDataAdfEoAction.preProcess",
                                             th);
      // We should not throw exceptions from here !!!!
    } finally {
      actionStatistics.actionEnded(0);
    }
  }

  public void postProcess(LocalHolder localHolder, APMActionState actionState,
                          Throwable throwable) {
    try {
      actionStatistics.actionStarted();
      // The exit line is logged before the base class releases the object; if the logging throws,
      // the release is skipped and the error is logged.
      printInfo("Exit ", localHolder, actionState);
      super.postProcess(localHolder, actionState, throwable);
    } catch (Throwable th) {
      AgentLogger.getInstance().logException("Exception in ContextDataAdfEoAction.postProcess",
                                             th);
      // We should not throw exceptions from here !!!!
    } finally {
      actionStatistics.actionEnded();
    }
  }


  private void printInfo(String inoutText, LocalHolder localHolder,
                         APMActionState actionState) {
    if (AgentLogger.getInstance().isLoggable(Level.FINER)) {
      String className = localHolder.jp.getClassName();
      String methodName = localHolder.jp.getMethodName();

      String eoname = null;
      Object object = getThis(localHolder, actionState);
      ObjectExplorer oe = new ObjectExplorer(object);
      if (ObjectExplorer.isValid(oe)) {
        // Only a TransactionEvent is explored: its mEbi member, read as an EntityDefImpl, supplies
        // mObjName as the name. Any other object, or a failed lookup, leaves eoname null, so the
        // log shows eoname=null.
        if (oe.verifyClassName("oracle.jbo.server.TransactionEvent")) {
          ObjectExplorer entityDefImplExplorer =
            oe.getMemberObject("mEbi", "oracle.jbo.server.EntityDefImpl");
          if (ObjectExplorer.isValid(entityDefImplExplorer))
            eoname = entityDefImplExplorer.getMemberString("mObjName");
        }
      }

      if (AgentLogger.getInstance().isLoggable(Level.FINER))
        AgentLogger.getInstance().finer("%s %s.%s eoname=%s", inoutText, className,
                                        methodName, eoname);
    }
  }
}
