/*
 * Drives the Throttler singleton in-process. It sets one monitored request per hour through the
 * API, checks that a second request is refused, then restores the settings and checks monitoring
 * resumes.
 */
package oracle.jvmd.agent;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import oracle.jvmd.agent.api.JvmdInstrumentationAgent;
import oracle.jvmd.agent.api.impl.JvmdInstrumentationAgentImpl;
import oracle.jvmd.agent.contextdata.common.Throttler;

import org.junit.Test;

public class ThrottlerTest {

  /**
   * pointcutStarted decides whether this unit is monitored, and pointcutEnded closes it. The
   * method returns that decision.
   */
  private static boolean request() {
    boolean monitored = Throttler.getInstance().pointcutStarted();
    Throttler.getInstance().pointcutEnded();
    return monitored;
  }

  @Test
  public void thePeriodSetThroughTheApiCutsThePeriods() throws Exception {
    JvmdInstrumentationAgent api = new JvmdInstrumentationAgentImpl();
    int period = api.getThrottlingPeriod();
    int count = api.getThrottlingCount();
    try {
      api.setThrottlingCount(1);
      api.setThrottlingPeriod(3600);
      request();
      // Crosses a one-second boundary, so the refusal can only come from the one-hour period.
      Thread.sleep(1100);
      assertFalse("a second request in the same hour is throttled", request());
    } finally {
      api.setThrottlingPeriod(period);
      api.setThrottlingCount(count);
    }
    // After the old period and count are restored and another second passes, a request is
    // monitored again.
    Thread.sleep(1100);
    assertTrue(request());
  }
}
