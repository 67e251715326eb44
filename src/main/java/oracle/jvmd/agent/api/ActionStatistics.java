/*
 * Declares the contract for per-action call statistics: start and end notifications, optionally
 * with failure counts and execution time, a reset, and a one-line summary.
 */
package oracle.jvmd.agent.api;

public interface ActionStatistics {

	public final static int STATS_RESET_PERIOD = 60*60*1000; // in milliseconds - 60 minutes
	
	public void actionStarted();
			
	public void actionEnded();
	
	public void actionEnded(int failedInvocations);
	
	public void actionEnded(int failedInvocations, long executionTime);
	
	public void reset();
	
	public String getCallStatsLine();
	
}
