package oracle.jvmd.agent.contextdata.common;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import oracle.jvmd.agent.api.AggregatedData;
import oracle.jvmd.agent.api.TimesResourcesCounters;
import oracle.jvmd.agent.api.impl.JvmdInstrumentationAgentApi;
import oracle.jvmd.agent.contextdata.TimesResourcesDiff;
import oracle.jvmd.agent.contextdata.dms.DmsExtractor;
import oracle.jvmd.agent.contextdata.requestinfo.RequestInfoExtractor;
import oracle.jvmd.agent.jamagent.api.JvmdInstrumentationAgentJamagentApi;

/**
 * This is a data storage class that records information about actions in progress in each 
 * thread.  This includes both ActionType information and specific information about what is
 * in progress (filter object data, request headers).
 *
 */
public class ContextData {

    private static AgentLogger logger = AgentLogger.getInstance();
    private static ScheduledExecutorService scheduler;
    /**
     * Eagerly created singleton; the private constructor means getInstance is the only way to
     * reach the shared maps.
     */
    private static ContextData contextData = new ContextData();

    // This is the main hash map that holds outstanding requests and http / session information
    // that we are interested in
    private ConcurrentHashMap<Thread,RequestData> requestDataMap =
            new ConcurrentHashMap<Thread, RequestData>();
    
    private ConcurrentHashMap<Thread,Collection<ContextDataObject>> ongoingRequestDataMap =
    		new ConcurrentHashMap<Thread, Collection<ContextDataObject>>();

    // This list holds completed HTTP requests from the servlet filters.
    // A new list is created by calling resetCompletedRequests
    private CompletedRequests completedRequests = new CompletedRequests();
    
    private AggregatedData aggregatedData = new AggregatedData();
    
    private ConcurrentHashMap<Thread, Long> threadOsIds = new ConcurrentHashMap<Thread, Long>();
    
    private long cleanupInterval;
    /**
     * A plain HashSet. cleanup empties it on every scheduler tick, so resetAggregatedData only
     * sees URIs added since the last tick.
     */
    private HashSet<String>completedRequestsURI = new HashSet<String>();
    
    /**
     * Zero means "OS id not fetched yet" for this thread. setCurrentThreadInfo tests for it, so an
     * OS id that really is 0 would be fetched again on every call.
     */
    private static ThreadLocal<Long> threadLocalThreadOsId = new ThreadLocal<Long>() {
    	@Override
    	protected Long initialValue() {
    		//returns 0 if thread OS ID was not set in JAVA thread yet
    		return 0L;
    	};
    };
    
    private ContextData() {
        
    }
    
    public static ContextData getInstance() {
        return contextData;
    }

    /**
     * Cleanup runs once immediately and then every cleanupInterval seconds. scheduleAtFixedRate
     * throws IllegalArgumentException for an interval of 0 or less. Each call replaces the
     * scheduler field, so destroy only shuts down the scheduler from the latest call.
     */
    public void init(int cleanupInterval) {
    	this.cleanupInterval = cleanupInterval;
    	// A daemon thread, so the scheduler never keeps the JVM from exiting.
    	scheduler = Executors.newSingleThreadScheduledExecutor(r -> { Thread t = new Thread(r); t.setDaemon(true); return t; });
    	Runnable cleanupRunnable = new CleanupRunnable();
    	scheduler.scheduleAtFixedRate(cleanupRunnable, 0, cleanupInterval, TimeUnit.SECONDS);
    }


    /**
     * Stops further cleanup runs; a run already in progress still finishes. Does nothing if init
     * was never called.
     */
    public void destroy() {
    	if(scheduler!=null) {
    		scheduler.shutdown();
    	}
    }
    
    /**
     * returns the ContextDataObject of "class" from specified thread 
     * in other words, if there is an object of class "class" 
     * that has been added to the map for that thread, return it
     * @param thread the thread to check
     * @param object - the object to check for
     * @return the ContextDataObject requested or null if it does not exist.
     */
    public ContextDataObject getContextDataObject(Thread thread, Object object) {
        ContextDataObject contextDataObject = null;
        RequestData requestData= requestDataMap.get(thread);
        if(requestData != null) {
        	contextDataObject = requestData.getContextDataObject(object);
        	
        }
        return contextDataObject;
        
    }
    
    /**
     * returns the inital ContextDataObject of "class" from the curent thread 
     * in other words, if there is an object of class "class" 
     * that has been added to the map for that thread, return it
     * @param object - the object to check for
     * @return the ContextDataObject requested or null if it does not exist.
     */
    public ContextDataObject getContextDataObjectForCurrentThread(Object object) {
        Thread currentThread = Thread.currentThread();
        return getContextDataObject(currentThread, object);
    }

    /**
     * returns the completed HTTP request queue.
     * @return the completed HTTP queue
     */
    public CompletedRequests getCompletedRequests() {
    	return completedRequests;
    }
    
    /**
     * resets the completed HTTP queue and return a pointer to the currently 
     * populated completedRequests queue
     * @return the completed requests collected before the reset
     */
    public CompletedRequests resetCompletedRequests() {
    	// The new queue starts from the previous last reset time. The returned queue holds what
    	// was added before the swap, and later addCompletedObject calls go to the new one.
    	CompletedRequests newCompletedRequests = new CompletedRequests(completedRequests.getLastResetTime());
    	CompletedRequests currentCompletedRequests = completedRequests;
    	this.completedRequests = newCompletedRequests;
    	return currentCompletedRequests;

    }
    
    /**
     * When two callers race for the same thread, putIfAbsent hands both the same instance and the
     * losing empty RequestData is dropped.
     */
    public RequestData getOrCreateRequestData(Thread thread)
    {
    	RequestData requestData = requestDataMap.get(thread);
    	if( requestData == null)
    	{	//Creating RequestData object and put if absent
    		RequestData emptyRequestData = new RequestData();
    		requestData = requestDataMap.putIfAbsent(thread, emptyRequestData);
    		if(requestData==null)
    		{
    			//Since putIfAbsent returns null in case passed object was putted in ConcurrentHashMap
    			requestData = emptyRequestData;
    		}	    		
    	}
    	return requestData;    	
    }
    
   public RequestData getRequestData(Thread thread) {
    	return requestDataMap.get(thread);
   }
    
    /**
     * adds a ContextDataObject to the data store.
     * @param contextDataObject the ContextDataObject to store
     */
    public void addObjectForCurrentThread(ContextDataObject contextDataObject) {
        Thread currentThread = Thread.currentThread();
        RequestData requestData = getOrCreateRequestData(currentThread);
        // The returned object is dereferenced when FINER is loggable, so it must not be null then.
        ContextDataObject existingObject = requestData.addContextDataObject(contextDataObject.getObject(), contextDataObject);
        if (AgentLogger.getInstance().isLoggable(Level.FINER))
        	AgentLogger.getInstance().info("After Add object %s in thread id %d use count %d,  threa_name:%s",existingObject.getObject().toString(), currentThread.getId(),existingObject.getUseCount(), currentThread.getName());
    }

    public void actionStartedInCurrentThread(RequestData.ActionType actionType) {
    	Thread currentThread = Thread.currentThread();
    	RequestData requestData = getOrCreateRequestData(currentThread);
    	requestData.actionStarted(actionType);
    }
    
    public void actionEndedInCurrentThread(RequestData.ActionType actionType) {
        Thread currentThread = Thread.currentThread();
        RequestData requestData = getOrCreateRequestData(currentThread);
        requestData.actionEnded(actionType);
    }
    
    public void addActionTimeInCurrentThread(RequestData.ActionType actionType, long actionTime) {
        Thread currentThread = Thread.currentThread();
        RequestData requestData = getOrCreateRequestData(currentThread);
        requestData.addActionTime(actionType, actionTime);
    }
   
    public void addCompletedObject(ContextDataObject contextDataObject) {
        completedRequests.getCompletedRequestsQueue().add(contextDataObject);
        if (logger.isLoggable(Level.FINER)) {
            logger.info("Add completed object %s. Queue now has %d objects",
            		contextDataObject.getObject().toString(),
                completedRequests.getCompletedRequestsQueue().size());
        }
    }
    
    /**
     * removes a ContextDataObject from the data store.
     * @param object the object whose ContextDataObject is removed
     */
    public void removeObjectFromCurrentThread(Object object) {
    	ContextDataObject contextDataObject = null;
        Thread currentThread = Thread.currentThread();
        RequestData requestData = requestDataMap.get(currentThread);
        if(requestData!=null) {
        	contextDataObject = requestData.removeContextDataObject(object);
        	// Drops the map entry once the thread holds no objects, so finished work does not keep
        	// the Thread key alive.
        	if(requestData.isEmpty()) {
        		requestDataMap.remove(currentThread);
        	}
        }
        if (logger.isLoggable(Level.FINER) && contextDataObject!=null)
        	logger.finer("Remove object %s thread id %d use count %d",contextDataObject.getObject().toString(), currentThread.getId(),contextDataObject.getUseCount());

    }

    /**
     * return the Collection of ContextDataObjects associated with the data store.  Note that
     * modifying the collection may result in undetermined behavior.  Do not modify.
     * @return The collection of ContextDataObjects.
     */
    public Collection<ContextDataObject> getContextDataObjects(Thread thread) {
    	// Returns null, not an empty collection, when the thread has no RequestData.
    	Collection<ContextDataObject> contextDataObjects = null;
    	RequestData requestData = getRequestData(thread);
    	if(requestData!=null) {
    		contextDataObjects = requestData.getContextDataObjects();
    	}
        return contextDataObjects;
    }

    public void aggregateRequest(RequestInfoExtractor requestInfoExtractor) {
    	String requestType = requestInfoExtractor.getRequestType();
    	// Requests without a type are not aggregated.
    	if (requestType != null) {
    		TimesResourcesDiff requestAggregatedData = (TimesResourcesDiff) aggregatedData.getAggregatedDataMap().get(requestType);
    		if (requestAggregatedData == null) 
    		{
    			TimesResourcesDiff emptyAggregateData = new TimesResourcesDiff();
    			// Same putIfAbsent race handling as getOrCreateRequestData: concurrent first
    			// requests of one type share a single counter object.
    			requestAggregatedData = (TimesResourcesDiff) aggregatedData.getAggregatedDataMap().putIfAbsent(requestInfoExtractor.getRequestType(), emptyAggregateData);
    			if(requestAggregatedData == null)
    			{
    				requestAggregatedData = emptyAggregateData;
    			}
    		}
    		TimesResourcesDiff requestCounters = requestInfoExtractor.getCounters();
    		requestAggregatedData.add(requestCounters);
    	}
    }
    
    public void setCurrentThreadInfo() {
    	// The OS id is queried at most once per thread. If no jamagent API is available yet,
    	// nothing is stored and the next call tries again.
    	if (threadLocalThreadOsId.get() == 0) {
    		JvmdInstrumentationAgentJamagentApi jamagentApi = JvmdInstrumentationAgentApi.getInstance().getJamagentApi();
    		if (jamagentApi != null) {
	    		long osThreadId = jamagentApi.getCurrentThreadOsId();
	    		threadOsIds.put(Thread.currentThread(), osThreadId);
	    		threadLocalThreadOsId.set(osThreadId);
    		}
    	}
    }

    /**
     * Moves only the entries whose key is in the completed URI set into the returned instance; the
     * rest stay in the live data for a later report. For example, with live {A, B} and completed
     * {A}, the method returns {A} and keeps {B}. With an empty set it returns an empty instance
     * and leaves the live data untouched.
     */
    public AggregatedData resetAggregatedData() {
    	AggregatedData newAggregatedData = new AggregatedData(aggregatedData.getLastResetTime());
    	HashSet<String> completedRequestURI = ContextData.getInstance().getCompletedRequestsURI(); //Get all completed request URIs
    	ConcurrentHashMap<String, TimesResourcesCounters> aggDataMap = aggregatedData.getAggregatedDataMap(); //create local aggregated Data map reference
    	if(completedRequestURI.size()<=0) {
    		return newAggregatedData; // empty AggregatedData
    	}
    	for (Map.Entry<String, TimesResourcesCounters> entry : aggDataMap.entrySet()) { //iterate over all aggregated data and pick the completed requests
    		String requestURI = entry.getKey();
    		if(completedRequestURI.contains(requestURI)) { // Check if request is in the set of completed requests
    			newAggregatedData.getAggregatedDataMap().put(requestURI, entry.getValue()); //Move data of completed requests to aggregated data for report
    			// Removing while iterating is allowed on a ConcurrentHashMap because its iterators
    			// are weakly consistent and never throw ConcurrentModificationException.
    			aggDataMap.remove(requestURI);
    		}
    	}
    	ContextData.getInstance().clearCompletedRequestsURI(); // Clear the set since it is not needed any more
    	return newAggregatedData;
    }
    

    public AggregatedData getAggregatedData() {
    	return aggregatedData;
    }

    public Map<Thread, Long> getThreadOsIds() {
    	return threadOsIds;
    }
    
    /**
     * Returns a DMS context manager instance (nested class) associated with the specified thread.
     * Note: The DMS context manager nested class is used both as application context 
     * and as a store for objects used in this agent. 
     */
    public DmsExtractor getDmsExtractor(Thread thread) {
    	DmsExtractor dmsExtractor = null;
    	if(DmsExtractor.isDmsAvailable()) {
    		dmsExtractor = (DmsExtractor) this.getContextDataObject(thread,DmsExtractor.dmsContextManagerClass);
    	}
    	return dmsExtractor;
    }
    
    /**
     * The thread's own thread-local id is not reset. A later setCurrentThreadInfo from that thread
     * therefore will not put it back into threadOsIds.
     */
    public void cleanupThread(Thread thread) {
    	threadOsIds.remove(thread);
    	RequestData retval = requestDataMap.remove(thread);
    	if(logger.isLoggable(Level.FINE) && retval!=null) {
    		logger.fine("Cleanup removed live request information object for thread %s (%s) %s",
    				thread.getId(), thread.getName(), retval!=null? retval.toString() : "null");
    	}
    }

    /**
     * Leaves threadOsIds and ongoingRequestDataMap as they are.
     */
    public void clearMap() {
    	requestDataMap.clear();
        resetCompletedRequests(); 
        clearAggregatedData();
        clearCompletedRequestsURI();
    }
    
    /**
     * Runs on the scheduler thread. With cleanupInterval 60, the aggregated data is cleared once
     * its last reset is at least 59.7 s old.
     */
    public void cleanup() {

    	/* Leftover request cleanup */
    	for (Thread thread : requestDataMap.keySet()) {
    		// Removes entries for threads that have died or whose name contains "STANDBY".
    		if (!thread.isAlive() || thread.getName().contains("STANDBY")) {
    			cleanupThread(thread);
    		}
    	}
    	/* Clear aggregated data if it was last reset at least one cleanup interval (less 0.3 s) ago */
    	if (aggregatedData.getLastResetTime() <= System.nanoTime() - (cleanupInterval * 1000000000L) + 300000000L) //cleanup interval in seconds converted to nanos
    		clearAggregatedData();
    	// Runs on every tick, whether or not the aggregated data was cleared.
    	clearCompletedRequestsURI(); 
    }
    
    /**
     * Replaces aggregated data with an empty instance keeping the last reset time
     */
    public void clearAggregatedData() {
    	AggregatedData newAggregatedData = new AggregatedData(aggregatedData.getLastResetTime());
    	aggregatedData = newAggregatedData;
    }
    
    public ConcurrentHashMap<Thread, RequestData> getRequestDataMap() {
        return requestDataMap;
    }

    public void setCompletedRequestsURI(HashSet<String> completedRequestsURI) {
    	this.completedRequestsURI = completedRequestsURI;
    }
    
    public HashSet<String> getCompletedRequestsURI() {
    	return completedRequestsURI;
    }

    public void clearCompletedRequestsURI() {
    	completedRequestsURI.clear();
    }
    
    public ConcurrentHashMap<Thread, Collection<ContextDataObject>> getOngoingRequestDataMap() {
    	return ongoingRequestDataMap;
    }
    
    /**
     * An exception escaping cleanup would stop all later scheduled runs, because
     * ScheduledExecutorService cancels a periodic task that throws.
     */
    private static class CleanupRunnable implements Runnable {

		@Override
		public void run() {
			ContextData.getInstance().cleanup();	
		}
    	
    }
}
