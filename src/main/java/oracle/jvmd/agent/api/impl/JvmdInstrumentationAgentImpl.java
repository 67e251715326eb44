/*
 * Implements the agent's public interface by forwarding every call, with its arguments unchanged,
 * to the shared instance returned by JvmdInstrumentationAgentApi.getInstance(), and hands back
 * that instance's result as-is. The class has no fields. All state therefore lives in that
 * singleton: whether instrumentation runs, log settings, throttling values, aggregated data and
 * completed-request records. Any number of these objects behave the same. The singleton is looked
 * up afresh on each call and is never cached here.
 */
package oracle.jvmd.agent.api.impl;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import oracle.jvmd.agent.api.AggregatedData;
import oracle.jvmd.agent.api.JvmdInstrumentationAgent;
import oracle.jvmd.agent.api.ThreadAttributes;
import oracle.jvmd.agent.jamagent.api.JvmdInstrumentationAgentJamagentApi;

/**
 * Delegates every call to the JvmdInstrumentationAgentApi singleton.
 */
public class JvmdInstrumentationAgentImpl implements JvmdInstrumentationAgent {

	@Override
	public boolean startInstrumentation() {
		return JvmdInstrumentationAgentApi.getInstance().startInstrumentation();
	}
	
	/**
	 * The wait time is passed through untouched; its unit and how it bounds the stop are decided
	 * by the singleton's method of the same name.
	 */
	@Override
	public boolean stopInstrumentation(int waitTime) {
		return JvmdInstrumentationAgentApi.getInstance().stopInstrumentation(waitTime);
	}
	
	@Override
	public boolean stopInstrumentation() {
		return JvmdInstrumentationAgentApi.getInstance().stopInstrumentation();
	}
	
	@Override
	public boolean forceStopInstrumentation() {
		return JvmdInstrumentationAgentApi.getInstance().forceStopInstrumentation();
	}
	
	@Override
	public boolean isInstrumenting() {
		return JvmdInstrumentationAgentApi.getInstance().isInstrumenting();
	}
	
	@Override
	public boolean isLoaded() {
		return JvmdInstrumentationAgentApi.getInstance().isLoaded();
	}
		
	@Override
	public List<Thread> getAllBciThreadIds() {
		return JvmdInstrumentationAgentApi.getInstance().getAllBciThreadIds();
	}

	/**
	 * The caller's list is passed on as given; what an empty or null list yields is decided by the
	 * singleton.
	 */
	@Override
	public List<ThreadAttributes> getThreadInformation(
			List<Thread> listThreadIds) {
		return  JvmdInstrumentationAgentApi.getInstance().getThreadInformation(listThreadIds);

	}

	@Override
	public Map<Thread, Long> getThreadOsIds() {
		return JvmdInstrumentationAgentApi.getInstance().getThreadOsIds();
	}


	/**
	 * The API set here is what TimesResourcesThreadSnapshot.getSnapshotForCurrentThread later
	 * fetches through getJamagentApi() to read per-thread counters, so it has to be in place
	 * before snapshots are taken.
	 */
	@Override
	public void setJamagentApi(
			JvmdInstrumentationAgentJamagentApi jamagentApi) {
		JvmdInstrumentationAgentApi.getInstance().setJamagentApi(jamagentApi);
	}

	@Override
	public void setLogLevel(Level logLevel) {
		JvmdInstrumentationAgentApi.getInstance().setLogLevel(logLevel);
	}

	@Override
	public void setLogFile(String logFile) {
		JvmdInstrumentationAgentApi.getInstance().setLogFile(logFile);
	}

	@Override
	public void addRuntimeMonitoringInstrumentation(String className, String operationName) {
		JvmdInstrumentationAgentApi.getInstance().addRuntimeMonitoringInstrumentation(className,operationName);
	}

	@Override
	public void removeRuntimeMonitoringInstrumentation(String className, String operationName) {
		JvmdInstrumentationAgentApi.getInstance().removeRuntimeMonitoringInstrumentation(className, operationName);
	}
	
	@Override
	public void notifyDmsExecutionContextStarted(Object executionContextObj) {
		JvmdInstrumentationAgentApi.getInstance().notifyDmsExecutionContextStarted(executionContextObj);
	}

	@Override
	public void notifyDmsExecutionContextEnded(Object executionContextObj) {
		JvmdInstrumentationAgentApi.getInstance().notifyDmsExecutionContextEnded(executionContextObj);
	}

	/**
	 * This and getAggregatedData below both return whatever the singleton's methods return; any
	 * difference between reading and resetting is decided inside the singleton.
	 */
	@Override
	public AggregatedData resetAggregatedData() {
		return JvmdInstrumentationAgentApi.getInstance().resetAggregatedData();
	}

	@Override
	public AggregatedData getAggregatedData() {
		return JvmdInstrumentationAgentApi.getInstance().getAggregatedData();
	}

	@Override
	public boolean isInstrumentationAgentInitComplete() {
		return JvmdInstrumentationAgentApi.getInstance().isInstrumentationAgentInitComplete();
	}

	@Override
	public int getThrottlingPeriod() {
		return JvmdInstrumentationAgentApi.getInstance().getThrottlingPeriod();
	}

	/**
	 * Throttling period and count are stored only by the singleton; the neighbouring getters read
	 * them back from there, and no range check happens on this side.
	 */
	@Override
	public void setThrottlingPeriod(int throttlingPeriod) {
		JvmdInstrumentationAgentApi.getInstance().setThrottlingPeriod(throttlingPeriod);
	}

	@Override
	public int getThrottlingCount() {
		return JvmdInstrumentationAgentApi.getInstance().getThrottlingCount();
	}

	@Override
	public void setThrottlingCount(int throttlingCount) {
		JvmdInstrumentationAgentApi.getInstance().setThrottlingCount(throttlingCount);
	}

	@Override
	public List<ThreadAttributes.RequestInformation> getCompletedRequestsInformation() {
		return JvmdInstrumentationAgentApi.getInstance().getCompletedRequestsInformation();
	}

	@Override
	public List<ThreadAttributes.RequestInformation> resetCompletedRequestsInformation() {
		return JvmdInstrumentationAgentApi.getInstance().resetCompletedRequestsInformation();
	}
}
