package oracle.jvmd.agent.instrumentation.actions;

import com.oracle.jvmd.repackaged.instrumentor.instrumentation.AroundDiagnosticAction;
import com.oracle.jvmd.repackaged.instrumentor.instrumentation.DiagnosticActionState;
import com.oracle.jvmd.repackaged.instrumentor.instrumentation.DiagnosticMonitor;
import com.oracle.jvmd.repackaged.instrumentor.instrumentation.JoinPoint;
import com.oracle.jvmd.repackaged.instrumentor.instrumentation.LocalHolder;

import java.util.HashMap;

import oracle.jvmd.agent.contextdata.common.AgentLogger;
import oracle.jvmd.agent.instrumentation.APMInstrumentationSupport;

/**
 * 
 * The base class for all 'around' actions (i. e. actions that come in pairs and usually define boundaries
 * of some operation).
 * <p>
 * For each such {@code APMAroundAction} the {@link #preProcess(LocalHolder, APMActionState)} method should not throw any exceptions.
 * If they do, they must be handled by the action itself, usually by simply returning immediately.
 * <p>
 * If the method executed by the instrumented call has thrown an exception, the same exception is delivered as {@code t} argument of
 * {@link #postProcess(LocalHolder, APMActionState, Throwable)}.
 * 
 */
public abstract class APMAroundAction extends APMBaseAction implements AroundDiagnosticAction
{

	/**
	 * Set through setDiagnosticMonitor; this class only stores and returns it.
	 */
	private DiagnosticMonitor _monitor;
	private String _type;
	
	
	
	/**
	 * Called before the instrumented code, with the state typed as {@link APMActionState}.
	 * 
	 * @param targetHolder Holder specifying details of the instrumented class.
	 * @param state state record accessible by both pre and post process methods
	 */
	
	public abstract void preProcess(LocalHolder targetHolder, APMActionState state);
	
	/**
	 * Called after the instrumented code, with the state typed as {@link APMActionState}.
	 * 
	 * @param targetHolder Holder specifying details of the instrumented class.
	 * @param state state record accessible by both pre and post process methods
	 * @param t the exception thrown by caller method.
	 */
	
	public abstract void postProcess(LocalHolder targetHolder, APMActionState state, Throwable t);
	
	
	public void preProcess(JoinPoint targetHolder, DiagnosticActionState actionState) {
		//empty on purpose, the LocalHolder variant is used instead
	}
	public void postProcess(JoinPoint targetHolder, DiagnosticActionState actionState) {
		//empty on purpose
	}

	
	/**
	 * A fresh state object for every call, so nothing is carried from one invocation to the next
	 * through it.
	 */
	public DiagnosticActionState createState() {
		return new APMActionState();
	}
	
	@Override
	public String getType() {
		return _type;
	}
	
	public void setType(String type) {
		this._type = type;
	}
	
	/**
	 * Always true; the static helpers below read parameter values from the captured args.
	 */
	@Override
	public boolean requiresArgumentsCapture() {
		return true;
	}
	public void setDiagnosticMonitor(DiagnosticMonitor monitor) {
		this._monitor = monitor;
	}
	
	public DiagnosticMonitor getDiagnosticMonitor() {
		return this._monitor;
	}
	
	/**
	 * Actions are compared by object identity.
	 */
	@Override
	public boolean equals(Object paramObject)
	{
		// hashCode is not overridden, so the inherited identity hash stays consistent with this
		// identity equals.
		return this == paramObject;
	}
	
	

	
	/**
	 * argIndex is 0-based and never counts 'this'; returns null when args is null or the index is
	 * past the last parameter.
	 */
	public static Object getParam(LocalHolder targetHolder, APMActionState actionState, int argIndex) {
		return ActionUtils.getParam(targetHolder, actionState.args, argIndex);
	}
	
	/**
	 * Excludes 'this' for instance methods; 0 when nothing was captured.
	 */
	public static int getParamCount(LocalHolder targetHolder, APMActionState actionState) {
		return ActionUtils.getParamCount(targetHolder, actionState.args);
	}
	
	public static Class[] getParameterTypes(LocalHolder targetHolder) {
		return ActionUtils.getParameterTypes(targetHolder);
	}

	
	public static Object getThis(LocalHolder targetHolder, APMActionState actionState) {
		return ActionUtils.getThis(targetHolder, actionState.args);
	}
	
	
	/**
	 * Returns the target class of the join point being instrumented.
	 *
	 * @param targetHolder Holder specifying details of the instrumented class.
	 * @return The target class
	 */
	public static Class getTargetClass(LocalHolder targetHolder)
	{
		return ActionUtils.getTargetClass(targetHolder);
	}
	
	/**
	 * Returns the class of the join point being instrumented.
	 * 
	 * @param targetHolder Holder specifying details of the instrumented class.
	 * @return The class
	 *
	 */
	public static Class getJoinpointClass(LocalHolder targetHolder)
	{
		return ActionUtils.getJoinpointClass(targetHolder);
	}
	
	
	
	/**
	 * Suspends the action executions for specific key by incrementing the exclusion counter of the current thread.
	 * 
	 * @param key action override key 
	 */
	public void suspendActionExecutions(String key)
	{
		// One counter per key on the current thread, so nested suspends stack: two suspends and
		// one resume leave the count at 1, still suspended.
		HashMap<String, Integer> runtimeExclusionsMap = runtimeExclusions.get();
		
		// The thread-local has no initial value, so the first suspend on a thread creates the map.
		if (runtimeExclusionsMap == null) {
			runtimeExclusionsMap = new HashMap<String, Integer>();
			runtimeExclusions.set(runtimeExclusionsMap);
		}
		
		Integer exclusionCounter = runtimeExclusionsMap.get(key);
		
		// A missing key and a count of 0 are treated alike and both start at 1.
		if (exclusionCounter == null || exclusionCounter == 0){
			runtimeExclusionsMap.put(key, 1);
		}else{
			runtimeExclusionsMap.put(key, exclusionCounter+1);
		}
		if ( APMInstrumentationSupport.dumpWLDFSupportInfo){
			// Logs the count from before this increment, so the first suspend reports null or 0.
			AgentLogger.getInstance().info("Suspending action executions for key %s exclusion count is %d. Current action: %s",key,exclusionCounter,getClass().getName());
		}
		
	}
	
	/**
	 * Resumes the action executions for specific key by decrementing the exclusion counter of the current thread.
	 * 
	 * @param key action override key 
	 */
	public void resumeActionExecutions(String key)
	{
		// Resume without a matching suspend is a no-op, and the count never drops below 0.
		HashMap<String, Integer> runtimeExclusionsMap = runtimeExclusions.get();
		if (runtimeExclusionsMap != null){
			Integer exclusionCounter = runtimeExclusionsMap.get(key);
			if (exclusionCounter != null && exclusionCounter > 0){
				runtimeExclusionsMap.put(key, exclusionCounter-1);
				if ( APMInstrumentationSupport.dumpWLDFSupportInfo){
					// Logs the count from before this decrement.
					AgentLogger.getInstance().info("Resuming action executions for key %s exclusion count is %d Current action: %s",key, exclusionCounter, getClass().getName());
				}
				
			}
		}
		
	}
	
	
	
}
