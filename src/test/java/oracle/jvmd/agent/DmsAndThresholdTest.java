package oracle.jvmd.agent;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

public class DmsAndThresholdTest {

  /**
   * With DMS the request's own execution context gives ECID, RID and ParentRID. In the default TR
   * mode a request completes when it is slower than the threshold or was sampled while in flight.
   */
  @Test
  public void withDmsTheRequestsContextIsReportedAndOnlySlowOrSampledRequestsComplete() throws Exception {
    try (AgentRun.Target server = AgentRun.startServer(AgentRun.agentDir("jvmd.instrumentationAgent.TR.threshold=2000", ""), true)) {
      Map<String, String> slow = AgentRun.get(server, "/app?sleep=2100", "X-ORACLE-DMS-ECID", "slow-ecid-1");
      assertNull(slow.get("X-ORACLE-DMS-ECID"));
      AgentRun.get(server, "/app", "X-ORACLE-DMS-ECID", "fast-ecid-2");
      Thread sampled = new Thread(() -> {
        try {
          AgentRun.get(server, "/app?sleep=1000", "X-ORACLE-DMS-ECID", "sampled-ecid-3");
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      });
      sampled.start();
      Thread.sleep(300);
      AgentRun.get(server, "/jvmdinfo");
      sampled.join();
      String completed = RequestTrackingTest.section(AgentRun.get(server, "/jvmdinfo").get("body"), "Completed Requests Information");
      assertTrue(completed, completed.contains("ECID=slow-ecid-1<br>"));
      assertTrue(completed, completed.contains("RID=0:1<br>"));
      assertTrue(completed, completed.contains("ParentRID=0<br>"));
      assertFalse(completed, completed.contains("fast-ecid-2"));
      assertTrue(completed, completed.contains("ECID=sampled-ecid-3<br>"));
    }
  }
}
