package oracle.jvmd.agent.api;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import oracle.jvmd.agent.jamagent.api.JvmdInstrumentationAgentJamagentApi;

/**
 * This class defines an external Java API that can be used from within the same Java process to enable
 * enhanced Java instrumentation and monitoring.
 */
public interface JvmdInstrumentationAgent {
	
	/**
	 * Activates Java instrumentation. 
	 * @return <code>true</code> (always) 
	 */
	public boolean startInstrumentation();
	
	/**
	 * Schedules Java instrumentation to stop. It is forcibly stopped after 1800 seconds unless it is started again meanwhile
	 * @return <code>true</code> (always) 
	 */
	public boolean stopInstrumentation();
	
	/**
	 * Schedules Java instrumentation to stop. It is forcibly stopped after the given number of seconds unless it is started again meanwhile
	 * @param delay number of seconds to wait before forcing the stop
	 * @return <code>true</code> (always) 
	 */
	public boolean stopInstrumentation(int delay);
	
	/**
	 * Forcibly stops Java instrumentation. 
	 * @return <code>true</code> (always) 
	 */
	public boolean forceStopInstrumentation();
	
	/**
	 * Returns whether instrumentation is currently active or not
	 * @return <code>true</code> if instrumentation is currently active, <code>false</code> otherwise
	 */
	public boolean isInstrumenting();

	/**
	 * Returns whether the Java - agent is loaded or not
	 * @return <code>true</code> if loaded, <code>false</code> otherwise
	 */
	public boolean isLoaded();

	/**
	 * Returns whether instrumentation agent init is finished 
	 * @return <code>true</code> if init is finished, <code>false</code> otherwise
	 */
	public boolean isInstrumentationAgentInitComplete();


	/**
	 * Sets the logging level for the instrumentation agent logging.
	 * @param level log level to set 
	 */
	public void setLogLevel(Level level);

	
	/**
	 * Sets the file fullname for the instrumentation agent logging. Agent log will be duplicated into this file 
	 * @param logFile log file to use 
	 */
	public void setLogFile(String logFile);
	
	/**
	 * Will return a list of all the current Java threads that are associated with instrumentation - in other words, threads
	 * that are currently executing some request
	 * @return list of threads that are currently associated with instrumentation
	 */
	public List<Thread> getAllBciThreadIds();
	
	/**
	 * Returns a list of all ongoing requests for the given threads, if any exist
	 * @param threadList threads for which to look for ongoing requests - the method attempts to get the ongoing request for every thread in the list
	 * @return a list of ongoing requests for those of the provided threads that currently execute some request. Returned list will be empty if none of the provided threads is currently associated with an instrumented request.  
	 */
	public List<ThreadAttributes> getThreadInformation(List<Thread> threadList);
	
	/**
	 * Returns a list containing information about all the requests that are 
	 * marked as completed requests and deletes them from the completed requests, i.e. resets completed requests 
	 * @return list of completed requests
	 */
	public List<ThreadAttributes.RequestInformation> resetCompletedRequestsInformation();

	/**
	 * Returns a list containing information about all the requests that are currently marked as completed requests 
	 * @return current list of completed requests
	 */
	public List<ThreadAttributes.RequestInformation> getCompletedRequestsInformation();

	/**
	 * Returns the data aggregated for the requests since the last data reset
	 * @return Returns the aggregated data
	 */
	public AggregatedData getAggregatedData();
	
	/**
	 * Resets the aggregated data
	 * @return aggregated data until reset
	 */
	public AggregatedData resetAggregatedData();
		
	/**
	* Returns a map of thread to its OS-ID
	* This information is needed when working with jamagent, because the thread-ID used by jamagent is OS related 
	* @return map of thread to its OS-ID
	*/
	public Map<Thread, Long> getThreadOsIds();

	/**
	 * Sets an instance of JvmdInstrumentationAgentJamagentApi to work with
	 * @param jamagentApi an instance of the JvmdInstrumentationAgentJamagentApi API class to work with
	 */
	public void setJamagentApi(JvmdInstrumentationAgentJamagentApi jamagentApi);

	/**
	 * Adds runtime monitoring instrumentation
	 * @param className - the name of the class or the class packages to monitor 
	 * @param methodName - the specific method of the class to monitor
	 */
	public void addRuntimeMonitoringInstrumentation(String className, String methodName);
	
	/**
	 * Removes runtime monitoring instrumentation
	 * @param className - the name of the class or the class packages to stop monitoring 
	 * @param methodName - the specific method of the class to stop monitoring
	 */
	public void removeRuntimeMonitoringInstrumentation(String className, String methodName);
	
	/**
	 * To be called when a DMS execution context starts in the current thread.
	 * Once called, request data processing will be done within any application-level code executed until 
	 * a call to {@link #notifyDmsExecutionContextEnded(Object)}, if such a call was done from the same thread.
	 * @param dmsExecutionContextObject the oracle.as.jmx.framework.ExecutionContext instance to be reported by the instrumented method
	 */
	public void notifyDmsExecutionContextStarted(Object dmsExecutionContextObject);
	
	/**
	 * To be called when a DMS execution context ends in the current thread.
	 * The call to this method should be paired with a call to {@link #notifyDmsExecutionContextStarted(Object)}
	 * @param dmsExecutionContextObject the oracle.as.jmx.framework.ExecutionContext instance to be reported by the instrumented method
	 */
	public void notifyDmsExecutionContextEnded(Object dmsExecutionContextObject);
	
	/**
	 * Returns the current throttling period value
	 * @return the current throttling period value
	 */
	public int getThrottlingPeriod();

	/**
	 * Sets a new throttling period value	 
	 * @param throttlingPeriod the new throttling period value
	 */
	public void setThrottlingPeriod(int throttlingPeriod);
	
	/**
	 * Returns the current throttling count
	 * @return the current throttling count
	 */
	public int getThrottlingCount();

	/**
	 * Sets a new throttling count value	 
	 * @param throttlingCount the new throttling count value
	 */
	public void setThrottlingCount(int throttlingCount);


}
