/*
 * Runs testapp.App in runtime mode with the agent as -javaagent and a pointcut on Worker.run, then
 * checks the lines the app prints. Monitoring must count three calls with a nonzero time and keep
 * that count after removal. The primary engine must still weave Worker.run, and the reported
 * overlap must be at least 900 ms.
 */
package oracle.jvmd.agent;

import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class RuntimeMonitoringTest {

  @Test
  public void addedMonitoringCountsAndTimesEachCallAfterAJavaagentStartUntilRemoved() throws Exception {
    String output = AgentRun.run(AgentRun.agentDir("jvmd.instrumentationAgent.waitForJvmd=false",
        "oracle.jvmd.agent.probes.contextdata.wldf.ContextDataJustGetObjectAction=execution( * testapp.Worker run(...))"),
        true, "runtime");
    assertTrue(output, output.contains("initComplete=true"));
    // Group 1 holds the nanoseconds, which must be above zero.
    Matcher counted = Pattern.compile("count=3 nanos=(\\d+)").matcher(output);
    assertTrue(output, counted.find() && Long.parseLong(counted.group(1)) > 0);
    assertTrue(output, output.contains("countAfterRemove=3"));
    // A class the primary engine weaves, loaded while a runtime-monitoring engine exists
    assertTrue(output, output.contains("at testapp.Worker.run, object = testapp.Worker@"));
    // The overlap must be at least 900 ms.
    Matcher overlap = Pattern.compile("overlapMillis=(\\d+)").matcher(output);
    assertTrue(output, overlap.find() && Long.parseLong(overlap.group(1)) >= 900);
  }
}
