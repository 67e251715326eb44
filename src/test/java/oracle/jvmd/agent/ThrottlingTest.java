/*
 * Starts a server with the agent, sets a throttling period of 3600 and a count of 1 through the
 * host, and fetches /app twice and then /jvmdinfo. The expected statistics, one request monitored
 * and two ignored, add up to the three GETs sent.
 */
package oracle.jvmd.agent;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;

import org.junit.Test;

public class ThrottlingTest {

  /** One request per period is monitored; the period is the one set through the host. */
  @Test
  public void requestsOverTheCountInAPeriodAreIgnored() throws Exception {
    Path agentDir = AgentRun.agentDir("jvmd.instrumentationAgent.TR.mode=none\njvmd.instrumentationAgent.throttling.count=1", "");
    try (AgentRun.Target server = AgentRun.startServer(agentDir, false)) {
      // The host's "throttling" command sets the period first, then the count.
      server.host(agentDir, "throttling", "3600", "1");
      AgentRun.get(server, "/app");
      AgentRun.get(server, "/app");
      String page = AgentRun.get(server, "/jvmdinfo").get("body");
      assertTrue(page, page.contains("Throttling Period: 3600 Throttling Count : 1"));
      assertTrue(page, page.contains("Throttler statistics: Requests monitored: 1  Requests ignored: 2 "));
      assertFalse(page, page.contains("RequestName="));
    }
  }
}
