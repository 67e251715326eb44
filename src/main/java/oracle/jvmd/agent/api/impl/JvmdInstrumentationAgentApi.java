/*
 * A single shared instance implements the in-process instrumentation API, mostly by delegating to
 * the ContextData, Throttler, InstrumentationEnginesManager, ClassRetransformer and AgentLogger
 * singletons. Its status goes to INSTRUMENTING on start and to INSTRUMENTATION_STOP_PENDING on a
 * delayed stop; a daemon thread then forces NOT_INSTRUMENTING after the delay unless a start or
 * forced stop arrives first. getAllBciThreadIds rebuilds ContextData's ongoing-request map, which
 * getThreadInformation reads as a fallback for threads whose request data is gone, so that map
 * holds the result of the latest getAllBciThreadIds call. Completed requests are read or reset
 * through ContextData and wrapped as RequestInformationImpl objects.
 */
package oracle.jvmd.agent.api.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.logging.Level;

import oracle.jvmd.agent.api.AggregatedData;
import oracle.jvmd.agent.api.JvmdInstrumentationAgent;
import oracle.jvmd.agent.api.ThreadAttributes;
import oracle.jvmd.agent.contextdata.TimesResourcesDiff;
import oracle.jvmd.agent.contextdata.TimesResourcesSnapshot;
import oracle.jvmd.agent.contextdata.common.AgentLogger;
import oracle.jvmd.agent.contextdata.common.CompletedRequests;
import oracle.jvmd.agent.contextdata.common.ContextData;
import oracle.jvmd.agent.contextdata.common.ContextDataObject;
import oracle.jvmd.agent.contextdata.common.RequestData;
import oracle.jvmd.agent.contextdata.common.Throttler;
import oracle.jvmd.agent.contextdata.dms.DmsExtractor;
import oracle.jvmd.agent.contextdata.requestinfo.RequestInfoExtractor;
import oracle.jvmd.agent.contextdata.wls.WlsInfoExtractor;
import oracle.jvmd.agent.instrumentation.ClassRetransformer;
import oracle.jvmd.agent.instrumentation.engines.InstrumentationEngine;
import oracle.jvmd.agent.instrumentation.engines.InstrumentationEnginesManager;
import oracle.jvmd.agent.instrumentation.monitoring.RuntimeMonitoringInstrumentationEngine;
import oracle.jvmd.agent.jamagent.api.JvmdInstrumentationAgentJamagentApi;
import oracle.jvmd.agent.probes.contextdata.system.ContextDataInfo;

/**
 * This class implements an external Java API that can be used to enable enhanced Java instrumentation and monitoring
 */
public class JvmdInstrumentationAgentApi implements JvmdInstrumentationAgent, ContextDataInfo {
	
	public enum INSTRUMENTATION_STATUS {
		NOT_INSTRUMENTING,
		INSTRUMENTING,
		/**
		 * Still counts as instrumenting in isInstrumenting, so DMS start notifications keep being
		 * handled during the delay.
		 */
		INSTRUMENTATION_STOP_PENDING
	}
	
	/**
	 * Created eagerly when the class loads; the constructor is private, so getInstance always
	 * returns this object.
	 */
	private static JvmdInstrumentationAgentApi jvmdInstrumentationAgentApi = new JvmdInstrumentationAgentApi();
	
	/**
	 * Volatile so the stop thread's unsynchronized polling loop sees status changes made by the
	 * synchronized start and stop methods.
	 */
	private volatile INSTRUMENTATION_STATUS instrumentationStatus = INSTRUMENTATION_STATUS.NOT_INSTRUMENTING;

	/**
	 * Static, so the setter and getter below read and write one value shared by the class.
	 */
	private static JvmdInstrumentationAgentJamagentApi jamagentApi = null;
	private boolean isLoaded = false;
	private boolean isInstrumentationAgentInitComplete = false;
	
	private static AgentLogger logger = AgentLogger.getInstance();
		
	public static void destroyJvmdInstrumentationAgentApi() {
		// Only drops the jamagent reference; the status and the singleton itself are left as they
		// are.
		JvmdInstrumentationAgentApi.jamagentApi = null;
	}
	
	// Forces the stop once the delay has passed while the stop is still pending
	private static class StopInstrumentationThread extends Thread {
		/**
		 * Delay in seconds; the loop below compares it, times 1000, against elapsed milliseconds.
		 */
		int delay;
		
		public StopInstrumentationThread(int delay) {
			this.delay = delay;
			// Daemon, so a pending stop does not keep the JVM from exiting.
			setDaemon(true);
		}
		
		@Override
		public void run() {
			AgentLogger.getInstance().fine("Stop instrumentation thread started to stop insturmentation in %d seconds", delay);
			JvmdInstrumentationAgentApi jvmdInstrumentationAgentApi = JvmdInstrumentationAgentApi.getInstance();
			long callTime = System.currentTimeMillis();
			// Polls every 100 ms and leaves early once the status is no longer STOP_PENDING; with
			// the default delay of 1800 it waits up to 1,800,000 ms.
			while (jvmdInstrumentationAgentApi.getInstrumentationStatus() == INSTRUMENTATION_STATUS.INSTRUMENTATION_STOP_PENDING && System.currentTimeMillis() - callTime < delay*1000) {
				try {
					// An interrupt is ignored; only the status or the elapsed time ends the wait.
					Thread.currentThread().sleep(100);
				} catch (InterruptedException e) {
				}
			}
			// Checked again, under the same lock as a start, so that a start arriving during the
			// wait is not undone.
			synchronized (jvmdInstrumentationAgentApi) {
				if (jvmdInstrumentationAgentApi.getInstrumentationStatus() == INSTRUMENTATION_STATUS.INSTRUMENTATION_STOP_PENDING) {
					jvmdInstrumentationAgentApi.forceStopInstrumentation();
				}
			}
			AgentLogger.getInstance().fine("Stop instrumentation thread completed");
		}
	}

	private JvmdInstrumentationAgentApi() {
	}
	
	public static JvmdInstrumentationAgentApi getInstance() {
		return jvmdInstrumentationAgentApi;
	}

	// JvmdInstrumentationAgent API implementation

	public synchronized boolean startInstrumentation() {
		// Allowed from any state; from STOP_PENDING this cancels the pending stop, because the
		// stop thread finds the status changed and does not force it.
		instrumentationStatus = INSTRUMENTATION_STATUS.INSTRUMENTING;
		AgentLogger.getInstance().fine("Instrumentation enabled");
		return true;
	}

	public synchronized boolean stopInstrumentation(int delay) {
		// Only an active INSTRUMENTING state starts a stop thread; repeating the call while a stop
		// is pending neither restarts nor changes the delay, and a call while not instrumenting
		// does nothing, yet all cases return true.
		if (instrumentationStatus == INSTRUMENTATION_STATUS.INSTRUMENTING) {
			instrumentationStatus = INSTRUMENTATION_STATUS.INSTRUMENTATION_STOP_PENDING;
			AgentLogger.getInstance().info("Instrumentation will be disabled in %d seconds", delay);
			StopInstrumentationThread stopInstrumentationThread = new StopInstrumentationThread(delay);
			stopInstrumentationThread.start();
		}
		return true;
	}

	public boolean stopInstrumentation() {
		// Default delay of 1800 seconds, that is 30 minutes.
		return stopInstrumentation(1800);
	}

	public boolean forceStopInstrumentation() {
		
		// Not synchronized and applied from any state; a waiting stop thread then ends its loop
		// and does nothing more.
		instrumentationStatus = INSTRUMENTATION_STATUS.NOT_INSTRUMENTING;
		ContextData.getInstance().clearMap();
		AgentLogger.getInstance().info("Instrumentation disabled");
		return true;
	}

	public boolean isInstrumenting() {
		return instrumentationStatus == INSTRUMENTATION_STATUS.INSTRUMENTING
				|| instrumentationStatus == INSTRUMENTATION_STATUS.INSTRUMENTATION_STOP_PENDING;
	}

	public INSTRUMENTATION_STATUS getInstrumentationStatus() {
		return instrumentationStatus;
	}

	/**
	 * Disabling goes through the delayed stop with the 1800-second default, not the forced stop.
	 */
	public boolean setInstrumentation(boolean enable){
		boolean answer;
		if ( enable ){
			answer = startInstrumentation();
		}
		else {
			answer = stopInstrumentation();
		}
		return answer;
	}

	public boolean isLoaded() {
		return isLoaded;
	}

	public void setLoaded(boolean isLoaded) {
		this.isLoaded = isLoaded;
	}

	public void setLoaded() {
		setLoaded(true);
	}
	
	public List<Thread> getAllBciThreadIds() {
		List<Thread> result = new ArrayList<Thread>();
		String keyStr = "";
		String valStr = "";
		Map<Thread, RequestData> requestDataMap = ContextData.getInstance().getRequestDataMap();
		// Cleared first so the ongoing map reflects only the threads found by this call.
		ContextData.getInstance().getOngoingRequestDataMap().clear();
		for (Map.Entry<Thread, RequestData> requestDataMapObject: requestDataMap.entrySet()) {
			Thread bciThread = requestDataMapObject.getKey();
			// Threads whose name contains STANDBY are skipped entirely.
			if (bciThread.getName().contains("STANDBY"))
				continue;

			// Passing true reads only RequestInfoExtractor objects and skips the ongoing-map
			// fallback.
			ThreadAttributes.RequestInformation currentRequestInformation = getCurrentRequestInformation(bciThread, true);
			if (currentRequestInformation != null) {
				Map<String, Object> attrMap = currentRequestInformation.getAttributeMap();
				for(Iterator<String> iterator = attrMap.keySet().iterator(); iterator.hasNext();) {

					Object key = iterator.next();
					try { 
						keyStr = key.toString();
						// A null value makes toString throw; the exception is logged and that
						// attribute is skipped.
						valStr = attrMap.get(key).toString();
					} catch (Exception e) {
						logger.info("Exception in getAllBciThreadIds, while parsing the request key:value" + e.getMessage());
						continue;
					}
					// A thread qualifies only through a non-empty value under a key equal to
					// RequestName, ignoring case.
					if (keyStr.equalsIgnoreCase("RequestName") && valStr != null && valStr.length() > 0) {	
						Collection<ContextDataObject> contextDataObjects = requestDataMapObject.getValue().getContextDataObjects();
						// A separate list holding the same objects, so the ongoing map stays
						// unaffected by later changes to the thread's own collection.
						Collection<ContextDataObject> contextDataObjectsLocal = new ArrayList<ContextDataObject>();
						if (contextDataObjects != null) {
							for (ContextDataObject contextDataObject : contextDataObjects) {
								contextDataObjectsLocal.add(contextDataObject);
							}						
						    ContextData.getInstance().getOngoingRequestDataMap().put(bciThread, contextDataObjectsLocal);
						}
						result.add(bciThread);
						// One matching attribute is enough per thread.
						break;
					}
				}
			}
		}
		
		if (ContextData.getInstance().getOngoingRequestDataMap().size() > 0)
			logger.fine("getOngoingRequestDataMap size is:" + ContextData.getInstance().getOngoingRequestDataMap().size());
		
		return result;
	}

	
	public List<ThreadAttributes> getThreadInformation(List<Thread> threadList) {
		
		// threadList must not be null; the result holds only threads that yield request
		// information, so it may be shorter than the input.
		List<ThreadAttributes> result = new ArrayList<ThreadAttributes>(threadList.size());
		
		for (Thread thread : threadList) {
			// Passing false reads all context objects and allows the ongoing-map fallback.
			ThreadAttributes.RequestInformation currentRequestInformation = getCurrentRequestInformation(thread, false);
			if (currentRequestInformation != null) {
				ThreadAttributes threadAttributes = new ThreadAttributesImpl(thread, currentRequestInformation);
				result.add(threadAttributes);
			}
		}
		
		return result;
	}

	/**
	 * Collects attributes for a thread from its live request data, or from the ongoing map when
	 * isOnlyRequest is false and no live data exists, and returns null when no attributes were
	 * found, even if counters exist.
	 */
	private ThreadAttributes.RequestInformation getCurrentRequestInformation(Thread thread, boolean isOnlyRequest) {
				
		ThreadAttributesImpl.RequestInformationImpl requestInformation = null;
		Map<String, Object> attributeMap = new HashMap<String, Object>();
		TimesResourcesSnapshot timeCounters = null;
		RequestData requestData = ContextData.getInstance().getRequestData(thread);
		// Fallback attributes come only from the ongoing-map copy; the counters stay null in this
		// case.
		if (requestData == null && !isOnlyRequest) {
			
			try {					
				Collection<ContextDataObject> contextDataObjects = ContextData.getInstance().getOngoingRequestDataMap().get(thread);
				if (contextDataObjects != null) {
					for (ContextDataObject contextDataObject : contextDataObjects) {
												
						Map<String, Object> objectAttributeMap = contextDataObject.getAttributeMap();
						if (objectAttributeMap != null)
							attributeMap.putAll(objectAttributeMap);
						
						if (contextDataObject != null) {
							logger.fine("getOngoingRequestDataMap found data, threadId:" + thread.getId()  + " threadName:" + thread.getName() + " objectAttributeMap: " + objectAttributeMap);
						}
					}
					logger.fine("getOngoingRequestDataMap found data, threadId:" + thread.getId()  + " threadName:" + thread.getName() + " map size: " + contextDataObjects.size());
				}	
		   } catch (Exception e) {
			    logger.severe("Exception in getting data from  ContextData.getInstance().getOngoingRequestDataMap() " + e.getMessage(), e);
			    e.printStackTrace();
		   }
		}
		
		if (requestData != null) {

			WlsInfoExtractor.initializeExecuteThreadList();

			Collection<ContextDataObject> contextDataObjects = requestData.getContextDataObjects();
			if (contextDataObjects != null) {
				
				for (ContextDataObject contextDataObject : contextDataObjects) {	
					
					// when only the request is wanted, only request info extractors are read
					if (contextDataObject instanceof RequestInfoExtractor || !isOnlyRequest) {
						// Each object read here is marked as sampled.
						contextDataObject.setSampled(true);								
						Map<String, Object> objectAttributeMap = contextDataObject.getAttributeMap();
						if (objectAttributeMap != null)
							attributeMap.putAll(objectAttributeMap);
					}
				}
				// WLS attributes are added last, so they replace same-named keys from the context
				// objects.
				Map<String, Object> objectAttributeMap = WlsInfoExtractor.getAttributeMap(thread);
				if (objectAttributeMap != null)
					attributeMap.putAll(objectAttributeMap);
			}
				
			// The snapshot is taken even without context objects, but it is discarded if no
			// attributes were found.
			timeCounters = requestData.getTimesCountersSnapshot();
		}
		// attributeMap is never null here, so only emptiness decides whether a result is built.
		if (attributeMap != null && !attributeMap.isEmpty()){
				requestInformation = new ThreadAttributesImpl.RequestInformationImpl(thread, attributeMap, timeCounters);
		}
		
		return requestInformation;
	}
	
	public List<ThreadAttributes.RequestInformation> getCompletedRequestsInformation() {

		CompletedRequests completedRequests = ContextData.getInstance().getCompletedRequests();
		
		// Returns null when ContextData has no completed requests or no queue; otherwise a list,
		// possibly empty.
		return prepareRequestInformationList(completedRequests);
	}
	
	public List<ThreadAttributes.RequestInformation> resetCompletedRequestsInformation() {
		
		// Same as above, but the returned list describes the requests that this reset removes.
		CompletedRequests completedRequests = ContextData.getInstance().resetCompletedRequests();
		
		return prepareRequestInformationList(completedRequests);
}
	
	
	/**
	 * Wraps each queued object, in queue iteration order, with its thread, attributes and
	 * TimesResourcesDiff counters.
	 */
	private List<ThreadAttributes.RequestInformation> prepareRequestInformationList(CompletedRequests completedRequests) {
		List<ThreadAttributes.RequestInformation> requestInformationList = null;
		if (completedRequests != null) {
			Queue<ContextDataObject> completedRequestsQueue = completedRequests.getCompletedRequestsQueue();
			if (completedRequestsQueue != null) {
				
				requestInformationList = new ArrayList<ThreadAttributes.RequestInformation>(completedRequestsQueue.size());
				for (ContextDataObject contextDataObject : completedRequestsQueue) {
					
					Map<String, Object> attributeMap = contextDataObject.getAttributeMap();
					TimesResourcesDiff counters = contextDataObject.getCounters();
					
					ThreadAttributesImpl.RequestInformationImpl requestInformation = new ThreadAttributesImpl.RequestInformationImpl(contextDataObject.getThread(), attributeMap, counters);
					requestInformationList.add(requestInformation);
				}
			}
		}
		
		return requestInformationList;
	}
	
	public Map<Thread, Long> getThreadOsIds() {
		return ContextData.getInstance().getThreadOsIds();
	}

	public void setJamagentApi(JvmdInstrumentationAgentJamagentApi jamagentApi) {
		// Assigns the static field, so the value is shared by the class rather than held per
		// instance.
		this.jamagentApi = jamagentApi;
	}

	public JvmdInstrumentationAgentJamagentApi getJamagentApi() {
		return this.jamagentApi;
	}
	
	public void setLogLevel(Level level) {
		//if no specific log level was set through jvmd.instrumentationAgent.loglevel system property - define the log level according to that of Java logging
		if(System.getProperty("jvmd.instrumentationAgent.loglevel") == null) {
			AgentLogger.getInstance().setlevel(level);
		}
	}
	
	public void setLogFile(String logFile) {
		AgentLogger.getInstance().setLogFile(logFile);
	}

	public void addRuntimeMonitoringInstrumentation(String className, String methodName) {
		
		RuntimeMonitoringInstrumentationEngine engine = new RuntimeMonitoringInstrumentationEngine(className, methodName);
		// A non-null result is treated as an engine already present for this class and method; the
		// class is then not retransformed and a warning is logged.
		InstrumentationEngine previousEngine = InstrumentationEnginesManager.getInstance().addEngine(engine);
		if (previousEngine == null) {
			ClassRetransformer.getInstance().retransformClass(className);
			AgentLogger.getInstance().info("Added instrumentation for %s.%s", className, methodName);
		} else {
			AgentLogger.getInstance().warning("Attempt to add instrumentation for %s.%s failed: previous instrumentation already exists", className, methodName);
		}
	}
	
	public void removeRuntimeMonitoringInstrumentation(String className, String methodName) {
		
		// The engine is looked up by a name built from class and method.
		String engineName = RuntimeMonitoringInstrumentationEngine.getEngineName(className, methodName);
		InstrumentationEngine deletedEngine = InstrumentationEnginesManager.getInstance().removeEngine(engineName);
		if (deletedEngine != null) {
			ClassRetransformer.getInstance().retransformClass(className);
			AgentLogger.getInstance().info("Removed instrumentation for %s.%s", className, methodName);
		} else {
			AgentLogger.getInstance().warning("Attempt to remove instrumentation for %s.%s failed: No engine found", className, methodName);
		}
	}

	public void notifyDmsExecutionContextStarted(Object dmsExecutionContextObject) {
		// Start notifications are dropped when not instrumenting, though STOP_PENDING counts as
		// instrumenting.
		if (isInstrumenting()) {
			ContextDataObject contextDataObject = new DmsExtractor(dmsExecutionContextObject);
			CONTEXTDATA_HANDLER.handleObjectPreProcess(contextDataObject);
		}
	}

	public void notifyDmsExecutionContextEnded(Object dmsExecutionContextObject) {
		// Post-processing runs whatever the status, so a context started before a stop can still
		// be ended.
		CONTEXTDATA_HANDLER.handleObjectPostProcess(DmsExtractor.dmsContextManagerClass);
	}

	public AggregatedData resetAggregatedData() {
		return ContextData.getInstance().resetAggregatedData();
	}

	public AggregatedData getAggregatedData() {
		return ContextData.getInstance().getAggregatedData();
	}
	
	public boolean isInstrumentationAgentInitComplete() {
		return this.isInstrumentationAgentInitComplete;
	}

	public void setInstrumentationAgentInitComplete(boolean isInstrumentationAgentInitComplete) {
		this.isInstrumentationAgentInitComplete = isInstrumentationAgentInitComplete;
	}

	public int getThrottlingPeriod() {
		// The throttling period and count are stored in the Throttler singleton, not in this
		// class.
		return Throttler.getInstance().getThrottlingPeriod();
	}

	public void setThrottlingPeriod(int throttlingPeriod) {
		Throttler.getInstance().setThrottlingPeriod(throttlingPeriod);
	}

	public int getThrottlingCount() {
		return Throttler.getInstance().getThrottlingCount();
	}

	public void setThrottlingCount(int throttlingCount) {
		Throttler.getInstance().setThrottlingCount(throttlingCount);
	}



}
