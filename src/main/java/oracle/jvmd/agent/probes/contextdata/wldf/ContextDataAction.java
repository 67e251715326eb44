/*
 * Base class for the context-data probe actions. On entry it marks the current thread in
 * ContextData and leaves the subclasses to build and register an extractor. On exit it hands the
 * instrumented object back to the shared handler for removal.
 */
package oracle.jvmd.agent.probes.contextdata.wldf;

import com.oracle.jvmd.repackaged.instrumentor.instrumentation.LocalHolder;

import java.util.logging.Level;

import oracle.jvmd.agent.contextdata.common.AgentLogger;
import oracle.jvmd.agent.contextdata.common.ContextData;
import oracle.jvmd.agent.instrumentation.actions.APMActionState;
import oracle.jvmd.agent.instrumentation.actions.APMAroundAction;
import oracle.jvmd.agent.probes.contextdata.system.ContextDataInfo;

public abstract class ContextDataAction extends APMAroundAction implements ContextDataInfo {
  public ContextDataAction() {
    super();
  }

  public void preProcess(LocalHolder localHolder,
                         APMActionState actionState) {
    // The FINER check comes first, so the join point names are read only when they will be logged,
    // and the null checks keep the logging from throwing.
    if (AgentLogger.getInstance().isLoggable(Level.FINER) && localHolder != null &&
        localHolder.jp != null)
      AgentLogger.getInstance().finer("PreProcess: %s.%s",
                                      localHolder.jp.getClassName(),
                                      localHolder.jp.getMethodName());
    ContextData.getInstance().setCurrentThreadInfo();
  }

  public void postProcess(LocalHolder localHolder,
                          APMActionState actionState, Throwable throwable) {
    if (AgentLogger.getInstance().isLoggable(Level.FINER) && localHolder != null &&
        localHolder.jp != null)
      AgentLogger.getInstance().finer("PostProcess: %s.%s",
                                      localHolder.jp.getClassName(),
                                      localHolder.jp.getMethodName());
    // A null target is skipped. There is no exception handling here, so the subclasses wrap this
    // call in their own try blocks.
    Object object = getThis(localHolder, actionState);
    if (object != null)
      CONTEXTDATA_HANDLER.handleObjectPostProcess(object);
  }
}
