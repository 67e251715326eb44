/*
 * Callback pair that a probe calls on entering and on leaving a monitored method.
 */
package oracle.jvmd.agent.instrumentation.handlers;

import oracle.jvmd.agent.contextdata.common.ContextDataObject;

public interface InvocationHandler {
  public void handleObjectPreProcess(ContextDataObject contextDataObject);

  public void handleObjectPostProcess(Object object);
}
