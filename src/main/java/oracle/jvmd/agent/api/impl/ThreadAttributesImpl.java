package oracle.jvmd.agent.api.impl;

import java.util.Map;

import oracle.jvmd.agent.api.ThreadAttributes;
import oracle.jvmd.agent.api.TimesResourcesCounters;

/**
 * ThreadAttributesImpl provides information about a specific thread.<br>
 * It provides access to the following information:<br>
 * - the thread<br>
 * - the current request information for the request being serviced<br>
 */
public class ThreadAttributesImpl implements
		ThreadAttributes {
	/**
	 * The thread.
	 */
	Thread thread;
	/**
	 * Information on the request currently serviced by this thread.
	 */	
	RequestInformation currentRequestInformation;
	
	
	
	/**
	 * Immutable holder. The map and counters are stored by reference, not copied, so later changes
	 * by the caller show through the getters.
	 */
	public static class RequestInformationImpl implements RequestInformation {
		
		private Map<String, Object> attributeMap;
		private TimesResourcesCounters counters;
		private Thread thread;

		public RequestInformationImpl(Thread thread, Map<String, Object> attributeMap, TimesResourcesCounters counters) {
			this.thread = thread;
			this.attributeMap = attributeMap;
			this.counters = counters;
		} 
		
		/**
		 * Counters are always null with this constructor, so callers of getCounters must handle
		 * null.
		 */
		public RequestInformationImpl(Thread thread, Map<String, Object> attributeMap) {
			this.thread = thread;
			this.attributeMap = attributeMap;
			this.counters = null;
		}
		
		
		public Map<String, Object> getAttributeMap() {
			return attributeMap;
		}


		public TimesResourcesCounters getCounters() {
			return counters;
		}


		public Thread getThread() {
			return thread;
		}
	}
	

	
	static boolean isAvailable = false;
	
	/**
	 * Fields are set only here and have no setters. A null request information is stored as given.
	 */
	public ThreadAttributesImpl(Thread thread, RequestInformation currentRequestInformation) {
		super();
		this.thread = thread;
		this.currentRequestInformation = currentRequestInformation;
		
	}

	/**
	 * Returns the thread.
	 */
	public Thread getThread() {
		return thread;
	}

	/**
	 * Returns the request information for the currently serviced request.
	 */
	public RequestInformation getCurrentRequestInformation() {
		return currentRequestInformation;
	}
}
