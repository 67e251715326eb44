/*
 * Collects per-action call statistics and logs them on a timer. Each ActionStatisticsImpl
 * registers itself in a shared static list when it is built. init starts one daemon thread that
 * runs ActionStatisticsLogRunnable right away and then every interval minutes. Each run logs one
 * summary of all actions at CONFIG, but only when that level is loggable. It then always resets
 * every counter, so each line covers one period. The list methods share the class lock, and init
 * must run before destroy because only init creates the scheduler.
 */
package oracle.jvmd.agent.contextdata.common;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import oracle.jvmd.agent.api.ActionStatistics;

public class ActionStatisticsCollector {
	
	/**
	 * The same level also decides, through isActionStatisticsActive, whether ActionStatisticsImpl
	 * records anything at all.
	 */
	private static Level ACTION_STATISTICS_LOG_LEVEL = Level.CONFIG;

	/**
	 * Guarded by the class lock through the synchronized methods; entries are only ever added,
	 * never removed.
	 */
	private static List<ActionStatisticsImpl> actionStatisticsList = new ArrayList<ActionStatisticsImpl>();
	
	private static ScheduledExecutorService scheduler;
 
	/**
	 * Set when the class loads and moved forward by resetAll, so the first report measures from
	 * class load.
	 */
	private static long lastResetTime = System.currentTimeMillis();
	
	public static void init(long interval) {
		
		// A daemon thread, so the scheduler never keeps the JVM from exiting.
		scheduler = Executors.newSingleThreadScheduledExecutor(r -> { Thread t = new Thread(r); t.setDaemon(true); return t; });
		Runnable logRunnable = new ActionStatisticsLogRunnable();
		// With an initial delay of 0 the first report runs as soon as init returns.
		scheduler.scheduleAtFixedRate(logRunnable,
		        0,
		        interval,
		        TimeUnit.MINUTES);
	}
	
	public static void destroy() {
		
		scheduler.shutdown();
	}
	
	public synchronized static void register(ActionStatisticsImpl actionStatisticsImpl) {
		
		actionStatisticsList.add(actionStatisticsImpl);
	}
	
	/**
	 * Builds a new list under the lock, so the caller can walk it after the lock is released.
	 */
	public synchronized static List<String> getStatistics() {
		
		List<String> statisticsLines = new ArrayList<String>(actionStatisticsList.size());
		for (Iterator<ActionStatisticsImpl> iterator = actionStatisticsList.iterator(); iterator.hasNext();) {
			ActionStatisticsImpl actionStatisticsImpl = iterator.next();
			String line = actionStatisticsImpl.getCallStatsLine();
			statisticsLines.add(line);
		}
		
		return statisticsLines;
	}
	
	public synchronized static void resetAll() {
		
		lastResetTime = System.currentTimeMillis();
		
		for (Iterator<ActionStatisticsImpl> iterator = actionStatisticsList.iterator(); iterator.hasNext();) {
			ActionStatisticsImpl actionStatisticsImpl = iterator.next();
			actionStatisticsImpl.reset();
		}
		
		// the Throttler's logging counters are reset together with the action statistics
		Throttler.getInstance().resetLoggingCounters();
	}
	
	public static ActionStatistics generateActionStatisticsObject(String name) {
		
		return new ActionStatisticsImpl(name);
	}
	
	public static long getTimeSinceLastReset() {
		
		// Milliseconds; the runnable divides by 1000, so 2500 ms is printed as "   2.500 seconds".
		return System.currentTimeMillis() - lastResetTime;
	}
	
	public static boolean isActionStatisticsActive() { 
		
		return AgentLogger.getInstance().isLoggable(ACTION_STATISTICS_LOG_LEVEL);
	}
	
	private static class ActionStatisticsLogRunnable implements Runnable {

		@Override
		public void run() {
			
			if (isActionStatisticsActive()) {
			
				long timeSinceLastReset = getTimeSinceLastReset();
				
				List<String> statLines = getStatistics();
				
				StringBuffer bigLine = new StringBuffer(String.format("Action statistics: (%d lines, %8.3f seconds since last reset):\n",statLines.size(), ((float)timeSinceLastReset) / 1000));
				
				Iterator<String> linesIterator = statLines.iterator();
				while (linesIterator.hasNext()) {
					String line = linesIterator.next();
					bigLine.append(line);
					bigLine.append('\n');
				}
				
				/*
				 * statistics about how much logging has occurred during this monitoring period
				 */
				bigLine.append(Throttler.getInstance().getStatsLine());
				bigLine.append('\n');
				
				AgentLogger.getInstance().log(ACTION_STATISTICS_LOG_LEVEL, bigLine.toString());
			}
			// Runs even when the level is off, so counters never build up across periods that were
			// not logged.
			resetAll();
		}
		
	}

}
