/*
 * Gives every implementing action one ContextdataHandler, loaded through AgentClassLoader; the
 * handler is null if that load fails.
 */
package oracle.jvmd.agent.probes.contextdata.system;

import oracle.jvmd.agent.instrumentation.handlers.InvocationHandler;
import oracle.jvmd.agent.instrumentation.loaders.AgentClassLoader;

public interface ContextDataInfo {
  InvocationHandler CONTEXTDATA_HANDLER =
    AgentClassLoader.getInvocationHandler("oracle.jvmd.agent.probes.contextdata.handlers.ContextdataHandler");
}
