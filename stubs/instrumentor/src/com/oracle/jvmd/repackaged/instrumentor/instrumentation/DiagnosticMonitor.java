package com.oracle.jvmd.repackaged.instrumentor.instrumentation;

/*
 * Stand-in for the instrumentation engine that was bundled with the agent (see README, "Stand-ins").
 */
/** A monitor woven at join points; its type names the action it runs. */
public interface DiagnosticMonitor {
  String getType();
}
