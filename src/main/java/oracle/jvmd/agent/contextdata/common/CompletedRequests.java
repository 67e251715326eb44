/*
 * Holds finished request ContextDataObjects in a lock-free ConcurrentLinkedQueue. The reset time
 * given to the constructor is kept in previousResetTime, a field this class does not declare, so
 * it comes from CollectedData.
 */
package oracle.jvmd.agent.contextdata.common;

import java.util.concurrent.ConcurrentLinkedQueue;

import oracle.jvmd.agent.api.CollectedData;

public class CompletedRequests extends CollectedData {
	private ConcurrentLinkedQueue<ContextDataObject> completedRequestsQueue;
	
	public CompletedRequests() {
		// With no argument, the previous reset time defaults to 0.
		this(0);
	}
	
	public CompletedRequests(long previousResetTime) {
		super();
		this.previousResetTime = previousResetTime;
		completedRequestsQueue = new ConcurrentLinkedQueue<ContextDataObject>();
	}

	/**
	 * @return the completedRequestsQueue, set up as a ConcurrentLinkedQueue
	 */
	public ConcurrentLinkedQueue<ContextDataObject> getCompletedRequestsQueue() {
		return completedRequestsQueue;
	}
}
