package oracle.jvmd.agent.contextdata.common;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import oracle.jvmd.agent.api.ActionStatistics;

public class ActionStatisticsImpl implements ActionStatistics {

	private AtomicInteger callsCount = new AtomicInteger(0);

	private AtomicLong callsTotalTime = new AtomicLong(0);

	private String name;

	private ThreadLocal<Long> actionStartTimeThreadLocal = new ThreadLocal<Long>();

	/**
	 * Construction registers this instance with the collector, and the collector never removes it.
	 */
	public ActionStatisticsImpl(String name) {

		this.name = name;
		
		ActionStatisticsCollector.register(this);
	}

	/**
	 * The start time is per thread, so concurrent actions on different threads do not overwrite
	 * each other. A second start on the same thread does.
	 */
	public void actionStarted() {

		if (ActionStatisticsCollector.isActionStatisticsActive()) {

			long currentTime = System.nanoTime();

			actionStartTimeThreadLocal.set(currentTime);
		}
	}

	public void actionEnded() {

		actionEnded(1);
	}

	/**
	 * Records the time elapsed since actionStarted() was called on this thread
	 * as the given number of calls.
	 * 
	 * @param count
	 *            - number of calls
	 */
	public void actionEnded(int count) {

		if (ActionStatisticsCollector.isActionStatisticsActive()) {

			long currentTime = System.nanoTime();

			Long actionStartTime = actionStartTimeThreadLocal.get();

			// With no start recorded on this thread, nothing is counted. The start is not cleared
			// after use, so a later end with no new start measures from the same start.
			if (actionStartTime != null) {

				long actionTime = currentTime - actionStartTime;

				actionEnded(count, actionTime);
			}
		} else {
			
			// Drops a start left from an active period, so that time is not counted if statistics
			// become active again.
			if (actionStartTimeThreadLocal.get() != null) {
				
				actionStartTimeThreadLocal.set(null);
			}
		}
	}

	/**
	 * Use this when you have a list of calls, which took some total time to
	 * execute. The total time and the number of calls will be used to calculate
	 * the average time/call
	 * 
	 * @param count
	 *            - number of calls
	 * @param actionTime
	 *            - in nanoseconds
	 */
	public synchronized void actionEnded(int count, long actionTime) {

		if (ActionStatisticsCollector.isActionStatisticsActive()) {

			if (count != 0) {
				
				callsCount.addAndGet(count);
			}
	
			callsTotalTime.addAndGet(actionTime);
			
			// If the running total overflows to a negative value, the period restarts from this
			// call's values alone.
			if (callsTotalTime.longValue() < 0) {
				
				callsTotalTime.set(actionTime);
				callsCount.set(count);
			}
		}
	}
	
	public void reset() {
		
		callsCount.set(0);
		callsTotalTime.set(0);
	}

	public String getCallStatsLine() {

		int currentCallsCount = callsCount.intValue();
		long currentCallsTotalTime = callsTotalTime.longValue();

		String statsLine = String.format(
				"%s statistics: Count: %d  Avg time per call: %d nanoseconds",
				name, currentCallsCount,
				currentCallsCount > 0 ? currentCallsTotalTime
						/ currentCallsCount : 0);

		return statsLine;
	}
}
