package com.oracle.jvmd.repackaged.instrumentor.instrumentation;

/*
 * Stand-in for the instrumentation engine that was bundled with the agent (see README, "Stand-ins").
 */
/** Per-invocation data of one monitor at a join point. */
public class MonitorLocalHolder {
  public DiagnosticMonitor monitor;
  public DiagnosticAction[] actions;
  public DiagnosticActionState[] states;
}
