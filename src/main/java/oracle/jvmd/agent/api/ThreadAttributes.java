package oracle.jvmd.agent.api;

import java.util.Map;

/**
 * An abstract representation of an instrumented request - this representation is sufficient for the BCI client to determine
 * what the request is, but not to view its detail data, show executed operations etc, i.e. the details must be explicitly requested from the BCI instrumentation agent 
 */
public interface ThreadAttributes {
	
	/**
	 * Returns the information for the request that is currently associated with this thread.
	 * @return a <code>RequestInformation</code> instance representing the request currently associated with this thread, or <code>null</code> if the thread is not currently executing any request 
	 */
	public RequestInformation getCurrentRequestInformation();
	
	
	public Thread getThread();
	
	/**
	 * Represents information for a specific request
	 */
	public static interface RequestInformation {
				
		/**
		 * Attribute names mapped to the values gathered for the request. The counters hold the
		 * request's time and resource values. The thread is the one whose request was read.
		 */
		public Map<String, Object> getAttributeMap();
		public TimesResourcesCounters getCounters();
		public Thread getThread();

	}

}
