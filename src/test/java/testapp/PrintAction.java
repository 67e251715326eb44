package testapp;

import com.oracle.jvmd.repackaged.instrumentor.instrumentation.LocalHolder;

import oracle.jvmd.agent.instrumentation.actions.APMStatelessAction;

/** A stateless action, for before: and after: pointcuts. */
public class PrintAction extends APMStatelessAction {
  public void process(LocalHolder holder) {
    System.out.println("process at " + holder.jp.getClassName() + "." + holder.jp.getMethodName());
  }
}
