package com.oracle.jvmd.repackaged.instrumentor.instrumentation;

/*
 * Stand-in for the instrumentation engine that was bundled with the agent (see README, "Stand-ins").
 */
/** An action run before and after a join point, with a state object per invocation. */
public interface AroundDiagnosticAction extends DiagnosticAction {
  DiagnosticActionState createState();
}
