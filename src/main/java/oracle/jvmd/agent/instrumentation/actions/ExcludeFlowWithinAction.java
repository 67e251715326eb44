package oracle.jvmd.agent.instrumentation.actions;

import com.oracle.jvmd.repackaged.instrumentor.instrumentation.LocalHolder;

/**
 * An {@code around} action that marks the flow within the instrumented code as suspended.
 * {@link #preProcess(LocalHolder, APMActionState)} sets an inheritable thread-local flag and
 * {@link #postProcess(LocalHolder, APMActionState, Throwable)} clears it again.
 */
public class ExcludeFlowWithinAction extends APMAroundAction
{

	/**
	 * Inheritable, so a thread started while the flag is set begins with it set; otherwise it
	 * starts false.
	 */
	private static final ThreadLocal<Boolean> actionsSuspended = new InheritableThreadLocal<Boolean>() {
		protected Boolean initialValue() {
		return false;
		}
	};

	public void preProcess(LocalHolder targetHolder, APMActionState actionState) {
		// The flag is a boolean, not a count: any postProcess clears it, including one inside a
		// nested use.
		if (!actionExecutionsSuspended()) {
			this.suspendActionExecutions();
		}
	}

	public void postProcess(LocalHolder targetHolder, APMActionState actionState, Throwable t) {
		this.resumeActionExecutions();
	}

/**
 * Returns the flag indicating suspended execution of next actions.
 * 
 * @return {@code true} if execution is suspended, {@code false} if not.
 */
	public boolean actionExecutionsSuspended() {
		return actionsSuspended.get();
	}

/**
 * Switches the flow to inactive state.
 */
	public void suspendActionExecutions() {
		actionsSuspended.set(true);
	}

/**
 * Switches the flow to active state.
 */
	public void resumeActionExecutions() {
		actionsSuspended.set(false);
	}

}
