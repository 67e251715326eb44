/*
 * Callback pair that reports a named monitor's start and end, together with a servlet path.
 */
package oracle.jvmd.agent.instrumentation.handlers;

public interface RuntimeMonitoringHandler {
  public void methodStarted(String monitorName, String nonWelcomeServletPath);

  public void methodEnded(String monitorName, String nonWelcomeServletPath);
}
