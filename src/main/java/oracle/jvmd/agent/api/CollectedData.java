package oracle.jvmd.agent.api;

public class CollectedData {

	protected long lastResetTime;
	protected long previousResetTime;

	/**
	 * The reset time is taken at construction. It comes from System.nanoTime(), so only
	 * differences between such values mean anything.
	 */
	protected CollectedData() {
		setLastResetTime();
	}
	
	/**
	 * Returns the time of the last data reset, according to <code>System.nanoTime()</code>
	 * 
	 * @return time of last data reset, according to <code>System.nanoTime()</code>
	 */
	public long getLastResetTime() {
		return lastResetTime;
	}
	
	/**
	 * Returns the time since the last data reset, in nanoseconds
	 * 
	 * @return time since the last data reset, in nanoseconds
	 */
	public long getTimeSinceLastReset() {
		return System.nanoTime() - lastResetTime;
	}
	
	public long getPreviousResetTime() {
		return previousResetTime;
	}
	
	protected void setLastResetTime() {
		lastResetTime =  System.nanoTime();
	}

}
