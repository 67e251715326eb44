package oracle.jvmd.agent.probes.runtimemonitoring.system;

import oracle.jvmd.agent.instrumentation.handlers.RuntimeMonitoringHandler;
import oracle.jvmd.agent.instrumentation.loaders.AgentClassLoader;

/**
 * JVMD runtime monitoring probe specific functionality.
 */
public interface RuntimeMonitoringInfo 
{
	/** 
	 * Holds system specific instance of a runtime monitoring handler.
	 */
	RuntimeMonitoringHandler RUNTIME_MONITORING_HANDLER = AgentClassLoader.getRuntimeMonitoringHandler("oracle.jvmd.agent.probes.runtimemonitoring.handlers.RuntimeMonitoringHandler");
}
