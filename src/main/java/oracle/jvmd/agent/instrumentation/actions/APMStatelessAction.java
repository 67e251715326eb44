package oracle.jvmd.agent.instrumentation.actions;

import com.oracle.jvmd.repackaged.instrumentor.instrumentation.DiagnosticMonitor;
import com.oracle.jvmd.repackaged.instrumentor.instrumentation.JoinPoint;
import com.oracle.jvmd.repackaged.instrumentor.instrumentation.LocalHolder;
import com.oracle.jvmd.repackaged.instrumentor.instrumentation.StatelessDiagnosticAction;

/**
 * 
 * The base class for all 'stateless' / 'simple' actions.
 * <p>
 * For each such {@code APMStatelessAction} the {@link #process(LocalHolder)} method should not throw any exceptions.
 * If they do, they must be handled by the action itself.
 *
 */
public abstract class APMStatelessAction extends APMBaseAction implements
StatelessDiagnosticAction {

	/**
	 * Set through setDiagnosticMonitor; this class only stores and returns it.
	 */
	private DiagnosticMonitor _monitor;
	private String _type;
	
	
	/**
	 * Runs without a state object, so the helpers below read the arguments straight from
	 * targetHolder.args.
	 */
	public abstract void process(LocalHolder targetHolder);
	
	
	
	public void process(JoinPoint targetHolder) {
		//empty on purpose, the LocalHolder variant is used instead
	}
	
	@Override
	public DiagnosticMonitor getDiagnosticMonitor() {
		return this._monitor;
	}
	@Override
	public void setDiagnosticMonitor(DiagnosticMonitor monitor) {
		this._monitor = monitor;
	}
	
	/**
	 * Always true; getThis, getParam and getParamCount depend on targetHolder.args being filled.
	 */
	@Override
	public boolean requiresArgumentsCapture() {
		return true;
	}
	
	
	@Override
	public String getType() {
		return _type;
	}
	
	public void setType(String type) {
		this._type = type;
	}
		
	
	/**
	 * Returns the object associated with {@code this} keyword in the instrumented method,
	 * or {@code null} for static methods.
	 *
	 * @param targetHolder Holder specifying details of the instrumented class.
	 * @return The 'this' reference
	 *
	 */
	public static Object getThis(LocalHolder targetHolder)
	{
		// Returns null for static methods and when no arguments were captured.
		return ActionUtils.getThis(targetHolder, targetHolder.args);
	}
	
	/**
	 * Returns value of a parameter of the method being instrumented.
	 * 
	 * @param targetHolder Holder specifying details of the instrumented class.
	 * @param index The parameter's 0-based index.
	 * @return The parameter value, or {@code null} if not available
	 *
	 */
	public static Object getParam(LocalHolder targetHolder, int index)
	{
		// The index skips 'this': for an instance method foo(a, b), args is [this, a, b] and index
		// 1 returns b.
		return ActionUtils.getParam(targetHolder, targetHolder.args, index);
	}
	
	/**
	 * Returns number of method parameters of the instrumented method.
	 * 
	 * @param targetHolder Holder specifying details of the instrumented class.
	 * @return Number of parameters of the instrumented method
	 *
	 */
	public static int getParamCount(LocalHolder targetHolder)
	{
		// Excludes 'this' for instance methods; 0 when args is null.
		return ActionUtils.getParamCount(targetHolder, targetHolder.args);
	}
	
	/**
	 * Returns the array containing instances of {@code java.lang.Class} class representing 
	 * types of the method arguments being instrumented.
	 * 
	 * @param targetHolder Holder specifying details of the instrumented class.
	 * @return Array of method argument types.
	 *
	 */
	public static Class[] getParameterTypes(LocalHolder targetHolder)
	{
		return ActionUtils.getParameterTypes(targetHolder);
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
	 * Returns the target class of the join point being instrumented.
	 *
	 * @param targetHolder Holder specifying details of the instrumented class.
	 * @return The target class
	 */
	public static Class getTargetClass(LocalHolder targetHolder)
	{
		return ActionUtils.getTargetClass(targetHolder);
	}
	
	
}
