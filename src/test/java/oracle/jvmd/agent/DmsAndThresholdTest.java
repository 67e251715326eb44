package oracle.jvmd.agent;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

public class DmsAndThresholdTest {

  /** With DMS the request's own execution context gives ECID, RID and ParentRID; only slow requests are kept. */
  @Test
  public void withDmsTheRequestsContextIsReportedAndOnlyRequestsOverTheThresholdComplete() throws Exception {
    try (AgentRun.Target server = AgentRun.startServer(AgentRun.agentDir(
        "jvmd.instrumentationAgent.TR.mode=threshold\njvmd.instrumentationAgent.TR.threshold=500", ""), true)) {
      Map<String, String> slow = AgentRun.get(server, "/app?sleep=700", "X-ORACLE-DMS-ECID", "slow-ecid-1");
      assertNull(slow.get("X-ORACLE-DMS-ECID"));
      AgentRun.get(server, "/app", "X-ORACLE-DMS-ECID", "fast-ecid-2");
      String completed = RequestTrackingTest.section(AgentRun.get(server, "/jvmdinfo").get("body"), "Completed Requests Information");
      assertTrue(completed, completed.contains("ECID=slow-ecid-1<br>"));
      assertTrue(completed, completed.contains("RID=0:1<br>"));
      assertTrue(completed, completed.contains("ParentRID=0<br>"));
      assertFalse(completed, completed.contains("fast-ecid-2"));
    }
  }
}
