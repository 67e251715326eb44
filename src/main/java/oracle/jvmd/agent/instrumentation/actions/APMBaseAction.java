package oracle.jvmd.agent.instrumentation.actions;

import java.util.HashMap;

import oracle.jvmd.agent.contextdata.common.AgentLogger;
import oracle.jvmd.agent.instrumentation.APMInstrumentationSupport;

/**
 * Common base of the around and stateless actions, holding the per-thread suspension counters.
 */
public abstract class APMBaseAction
{
	/**
	 * Static, so every action subclass sees the same per-thread map of key to nesting count.
	 */
	public static ThreadLocal<HashMap<String, Integer>> runtimeExclusions = new ThreadLocal<HashMap<String,Integer>>();
	
	

	/**
	 * Check if actions call should be ignored because of overrides introduced by nested instrumented actions
	 * @return {@code true} if executions for the key are currently suspended on this thread
	 */
	public boolean areActionExecutionsSuspended(String key){
		
		HashMap<String, Integer> runtimeExclusionsMap = runtimeExclusions.get();
		
		boolean result = false;
		// Suspended only while the count is above 0; a missing map or key means not suspended.
		if (runtimeExclusionsMap != null && runtimeExclusionsMap.get(key) != null &&  runtimeExclusionsMap.get(key) > 0)
		{
			result = true;
			if ( APMInstrumentationSupport.dumpWLDFSupportInfo)
			{
				AgentLogger.getInstance().info("Ignoring invocation due to exclusion %s Current action: %s",key,getClass().getName());
			}
		}
		return result;
		
	}
	
	
}
