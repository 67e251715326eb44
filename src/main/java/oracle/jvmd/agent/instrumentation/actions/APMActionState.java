/*
 * Per-invocation state that an around action's pre- and post-processing share.
 */
package oracle.jvmd.agent.instrumentation.actions;

import com.oracle.jvmd.repackaged.instrumentor.instrumentation.DiagnosticActionState;

public class APMActionState implements DiagnosticActionState {

	public Object[] args;
	public Object context;

}
