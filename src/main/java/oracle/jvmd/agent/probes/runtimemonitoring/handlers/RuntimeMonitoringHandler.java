package oracle.jvmd.agent.probes.runtimemonitoring.handlers;

import java.util.ArrayDeque;

import oracle.jvmd.agent.runtimemonitoring.RuntimeMonitoringData;

public class RuntimeMonitoringHandler implements oracle.jvmd.agent.instrumentation.handlers.RuntimeMonitoringHandler {
	// Start times of the thread's monitored calls in progress, the last started on top.
	private final ThreadLocal<ArrayDeque<Long>> startTimesNano = ThreadLocal.withInitial(ArrayDeque::new);
	public RuntimeMonitoringHandler()
	{
		
	}
	

	@Override
	public void methodStarted(String className, String methodName) {
		startTimesNano.get().push(System.nanoTime());
	}

	@Override
	public void methodEnded(String className, String methodName) {
		// Nanoseconds elapsed since this thread's last methodStarted call still open; only
		// differences of nanoTime values mean anything.
		long executionTime = System.nanoTime() - startTimesNano.get().pop();
		RuntimeMonitoringData.getInstance().methodEnded(className, methodName, executionTime);
	}

}
