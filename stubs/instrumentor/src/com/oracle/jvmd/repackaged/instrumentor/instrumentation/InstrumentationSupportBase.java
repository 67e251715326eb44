package com.oracle.jvmd.repackaged.instrumentor.instrumentation;

/*
 * Stand-in for the instrumentation engine that was bundled with the agent (see README, "Stand-ins").
 */
/** Base of the support class named by the engine's SupportClassName setting. */
public class InstrumentationSupportBase {

  /**
   * Fills the current monitor holder with the actions its monitor holds now, and with a fresh state
   * for each around action.
   */
  public static void applyActionStates(LocalHolder holder) {
    MonitorLocalHolder monHolder = holder.monitorHolder[holder.monitorIndex];
    DiagnosticAction[] actions = ((DelegatingMonitor) monHolder.monitor).getActions().clone();
    DiagnosticActionState[] states = new DiagnosticActionState[actions.length];
    for (int i = 0; i < actions.length; i++) {
      if (actions[i] instanceof AroundDiagnosticAction) {
        states[i] = ((AroundDiagnosticAction) actions[i]).createState();
      }
    }
    monHolder.actions = actions;
    monHolder.states = states;
  }
}
