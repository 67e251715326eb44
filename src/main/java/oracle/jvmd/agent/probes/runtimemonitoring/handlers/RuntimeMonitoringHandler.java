package oracle.jvmd.agent.probes.runtimemonitoring.handlers;

import oracle.jvmd.agent.runtimemonitoring.RuntimeMonitoringData;

public class RuntimeMonitoringHandler implements oracle.jvmd.agent.instrumentation.handlers.RuntimeMonitoringHandler {
	long startTimeNano;
	public RuntimeMonitoringHandler()
	{
		
	}
	

	@Override
	public void methodStarted(String className, String methodName) {
		startTimeNano = System.nanoTime();
	}

	@Override
	public void methodEnded(String className, String methodName) {
		// Nanoseconds elapsed since the last methodStarted call on this handler; only differences
		// of nanoTime values mean anything.
		long executionTime = System.nanoTime() - startTimeNano;
		RuntimeMonitoringData.getInstance().methodEnded(className, methodName, executionTime);
	}

}
