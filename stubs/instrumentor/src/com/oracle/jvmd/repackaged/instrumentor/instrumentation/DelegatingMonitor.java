package com.oracle.jvmd.repackaged.instrumentor.instrumentation;

/*
 * Stand-in for the instrumentation engine that was bundled with the agent (see README, "Stand-ins").
 */
/** A monitor that runs the actions it holds. */
public interface DelegatingMonitor extends DiagnosticMonitor {
  void addAction(DiagnosticAction action) throws DuplicateActionException, IncompatibleActionException;
  DiagnosticAction[] getActions();
  String[] getCompatibleActionTypes();
  void removeAction(DiagnosticAction action) throws ActionNotFoundException;
}
