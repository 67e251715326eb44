package oracle.jvmd.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Servlet requests on the server stand-in without DMS, every request completed and aggregated. */
public class RequestTrackingTest {
  private static Path agentDir;
  private static AgentRun.Target server;

  @BeforeClass
  public static void startServer() throws Exception {
    // The \n puts each setting on its own line in the appended instrumentation properties.
    agentDir = AgentRun.agentDir("jvmd.instrumentationAgent.TR.mode=all\njvmd.instrumentationAgent.TR.aggregate.mode=all", "");
    server = AgentRun.startServer(agentDir, false);
  }

  @AfterClass
  public static void stopServer() {
    server.close();
  }

  static String section(String page, String heading) {
    int start = page.indexOf(heading);
    // Looks for the next <h1> only after the heading, so the heading stays in the section. With no
    // later heading, the section runs to the end of the page.
    int end = page.indexOf("<h1>", start + heading.length());
    return page.substring(start, end < 0 ? page.length() : end);
  }

  @Test
  public void thePageShowsTheStatusEnginesAndEachCompletedRequestWithItsEcidAndCounters() throws Exception {
    // The first request opens a session, and its body ends with "session <id>", which is split off
    // and trimmed.
    String sessionId = AgentRun.get(server, "/app?session=1").get("body").split("session ")[1].trim();
    // A request that has a session
    Map<String, String> app = AgentRun.get(server, "/app", "Cookie", "JSESSIONID=" + sessionId);
    String ecid = app.get("X-ORACLE-DMS-ECID");
    // Even without DMS the response carries an ECID, made of JVMD-, the session id, a dash and a
    // further part.
    assertTrue(String.valueOf(ecid), ecid != null && ecid.startsWith("JVMD-" + sessionId + "-"));
    Map<String, String> info = AgentRun.get(server, "/jvmdinfo?refresh=5");
    // refresh=5 comes back as a Refresh header holding 5.
    assertEquals("5", info.get("Refresh"));
    String page = info.get("body");
    assertTrue(page, page.contains("Status: Instrumenting"));
    assertTrue(page, page.contains("Throttling Period: 1 Throttling Count : 100"));
    assertTrue(page, page.contains("JvmdWldfEngine.Primary"));
    String completed = section(page, "Completed Requests Information");
    // at > 0 rather than >= 0 because position 0 is the section's heading.
    int at = completed.indexOf("ECID=" + ecid + "<br>");
    assertTrue(completed, at > 0);
    // One request's block runs from the last "In thread:" before its ECID up to the next <hr.
    String request = completed.substring(completed.lastIndexOf("In thread:", at), completed.indexOf("<hr", at));
    for (String attribute : new String[] {"RequestName=/app<br>", "RequestType=Servlet<br>", "ServerName=localhost<br>",
        "EntryPointID=/app<br>", "SessionID=" + sessionId + "<br>", "RID=0<br>", "ThreadOsID=", "Timestamp=", "Count =0<br>", "\n1="}) {
      assertTrue(attribute + " in " + request, request.contains(attribute));
    }
    String measurements = section(page, "Internal Measurements");
    assertTrue(measurements, measurements.contains("ContextDataRequestInfoAction statistics"));
    assertTrue(measurements, measurements.contains("Throttler statistics: Requests monitored: "));
  }

  @Test
  public void requestsAreAggregatedByUriAndTheHostsResetsHandThemOver() throws Exception {
    // Requests sleeping 50 ms and 150 ms both feed the /app aggregate.
    AgentRun.get(server, "/app?sleep=50");
    AgentRun.get(server, "/app?sleep=150");
    String aggregated = section(AgentRun.get(server, "/jvmdinfo").get("body"), "Aggregated Request Information");
    int at = aggregated.indexOf("<h3>/app</h3>");
    assertTrue(aggregated, at > 0);
    String app = aggregated.substring(at, aggregated.indexOf("<hr", at));
    // Keys read as sum 1, min 5, max 6 and count -1. With these sleeps, max must be at least
    // 150,000,000 ns, no more than the sum, and above min.
    long sum = value(app, "1");
    long min = value(app, "5");
    long max = value(app, "6");
    assertTrue(app, value(app, "-1") >= 2 && min > 0 && max >= 150_000_000 && max <= sum && min < max);

    // resetCompleted makes the target print the cleared requests, which name /app. resetAggregated
    // prints a map with an /app entry.
    server.await("/app", server.host(agentDir, "resetCompleted"));
    server.await("{/app=", server.host(agentDir, "resetAggregated"));
    String page = AgentRun.get(server, "/jvmdinfo").get("body");
    assertFalse(page, section(page, "Completed Requests Information").contains("RequestName=/app"));
    assertFalse(page, page.contains("<h3>/app</h3>"));
  }

  private static long value(String counters, String key) {
    // Skips the newline, the key and '=' (key length plus 2), then parses up to the next '<'. For
    // example, \n6=150123456<br> gives 150123456.
    String line = counters.substring(counters.indexOf("\n" + key + "=") + key.length() + 2);
    return Long.parseLong(line.substring(0, line.indexOf('<')));
  }

  @Test
  public void aRequestInFlightShowsUnderThreadInformationAndAsABciThread() throws Exception {
    Thread slow = new Thread(() -> {
      try {
        AgentRun.get(server, "/app?sleep=3000");
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
    slow.start();
    // Waits one second into the three-second request, so it is still in flight when the page and
    // status are read.
    Thread.sleep(1000);
    String threads = section(AgentRun.get(server, "/jvmdinfo").get("body"), "Thread Information");
    assertTrue(threads, threads.contains("RequestName=/app<br>"));
    // status lists the threads in instrumented code, and the request's worker thread name starts
    // with http-nio.
    server.await("bciThreads=[Thread[http-nio", server.host(agentDir, "status"));
    slow.join();
  }

  @Test
  public void thePageShowsTheRuntimeMonitoringOfAMethod() throws Exception {
    server.host(agentDir, "addRuntimeMonitoring", "stubs.server.AppServlet", "doGet");
    AgentRun.get(server, "/app");
    AgentRun.get(server, "/app");
    String monitoring = section(AgentRun.get(server, "/jvmdinfo").get("body"), "Runtime Monitoring Information");
    // The table row must read the class, the method and a count of 2, one for each request above.
    assertTrue(monitoring, monitoring.contains("<td>\nstubs.server.AppServlet\n</td>\n<td>\ndoGet\n</td>\n<td>\n2\n</td>"));
  }
}
