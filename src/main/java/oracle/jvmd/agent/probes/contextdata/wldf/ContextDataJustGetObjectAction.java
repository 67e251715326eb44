package oracle.jvmd.agent.probes.contextdata.wldf;

import com.oracle.jvmd.repackaged.instrumentor.instrumentation.LocalHolder;

import oracle.jvmd.agent.contextdata.common.AgentLogger;
import oracle.jvmd.agent.instrumentation.actions.APMActionState;
import oracle.jvmd.agent.probes.contextdata.system.ContextDataInfo;

/**
 * This action class is used when certain objects are needed to establish object context,
 * but no data extraction or other actions need to be performed on them.
 */
public class ContextDataJustGetObjectAction extends ContextDataAction implements ContextDataInfo {

  public ContextDataJustGetObjectAction() {
    super();
  }
  
  @Override
  public void preProcess(LocalHolder lh, APMActionState actionState) {
    // Neither method catches Throwable, so any exception from the lookup or the logging propagates
    // out of the action.
    super.preProcess(lh, actionState);
    String className = lh.jp.getClassName();
    String methodName = lh.jp.getMethodName();
    Object object = getThis(lh, actionState);
    AgentLogger.getInstance().info("at %s.%s, object = %s", className, methodName, object.toString());
  }
  
  @Override
  public void postProcess(LocalHolder lh, APMActionState actionState, Throwable ex) {
    // postProcess only logs; it does not call super.postProcess.
    String className = lh.jp.getClassName();
    String methodName = lh.jp.getMethodName();
    Object object = getThis(lh, actionState);
    AgentLogger.getInstance().info("at %s.%s, object = %s", className, methodName, object.toString());
  }
}
