/*
 * Captures the times-and-resources counters of the calling thread, stamped with the thread and the
 * wall-clock time the snapshot object was built. getSnapshotForCurrentThread reads the raw
 * counters from the jamagent API held by the JvmdInstrumentationAgentApi singleton. It then merges
 * in any snapshot already stored in that thread's RequestData. Timing of that work is reported to
 * a shared ActionStatistics object, created once by reflection when the class initialises.
 */
package oracle.jvmd.agent.contextdata;

import java.lang.reflect.Method;
import java.util.Map;

import oracle.jvmd.agent.api.ActionStatistics;
import oracle.jvmd.agent.api.impl.JvmdInstrumentationAgentApi;
import oracle.jvmd.agent.contextdata.common.ContextData;
import oracle.jvmd.agent.contextdata.common.RequestData;

public class TimesResourcesThreadSnapshot extends TimesResourcesSnapshot{
    protected Thread thread;
    protected long creationTime;
    private static  ActionStatistics actionStatistics = null;
    
    static{
        initActionStatistics();
    }
    
    public TimesResourcesThreadSnapshot(Thread thread) {
        super();
        this.thread = thread;
        this.creationTime = System.currentTimeMillis();        
    }
    
    /**
     * Any Throwable from the class lookup, the reflective call or the cast is caught and leaves
     * actionStatistics null.
     */
    private static void initActionStatistics() {
        try {
            Class<?> actionStatisticsCollectorClass = Class.forName("oracle.jvmd.agent.contextdata.common.ActionStatisticsCollector");
            Method generateActionStatisticsObjectMethod = actionStatisticsCollectorClass.getDeclaredMethod("generateActionStatisticsObject", new Class[]{String.class});
            
            actionStatistics = (ActionStatistics)generateActionStatisticsObjectMethod.invoke(null, new Object[]{"Get snapshot for current thread"}); 
        } catch (Throwable t) {
            actionStatistics = null;
        }
    }
    
    
    public static TimesResourcesThreadSnapshot getSnapshotForCurrentThread() {
        actionStatistics.actionStarted();
        // Requires setJamagentApi to have been called; the returned map is copied entry by entry
        // into the new snapshot below and is not kept itself.
        final Map<Integer,Long> counters =  JvmdInstrumentationAgentApi.getInstance().getJamagentApi().getTimesAndResourcesCountersForCurrentThread();        
        final TimesResourcesThreadSnapshot snapshot = new TimesResourcesThreadSnapshot(Thread.currentThread());        
        snapshot.counters.putAll(counters);
        
        // Also include the times already stored with the current thread's request data.
        RequestData requestData = ContextData.getInstance().getRequestData(Thread.currentThread());
        // Only a thread whose request data holds a stored snapshot contributes extra counts;
        // otherwise the result is the jamagent values alone.
        if(requestData !=null) {
        	TimesResourcesSnapshot timesCountersSnapshot = requestData.getTimesCountersSnapshot();
        	if(timesCountersSnapshot!=null) {
        		snapshot.add(timesCountersSnapshot);
        	}
        }
        actionStatistics.actionEnded();
        
        return snapshot;
    }
	public Thread getThread() {
		return thread;
	}
	public long getCreationTime() {
		return creationTime;
	}
    
    @Override
    public String toString() {
        return "ThreadID="+thread.getId()+" "+super.toString();
    }
    
}
