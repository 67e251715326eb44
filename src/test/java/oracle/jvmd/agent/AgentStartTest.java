/*
 * Runs testapp.App in a forked JVM with the agent as -javaagent and checks its output text. One
 * run uses the built agent directory and must log no SEVERE and no Exception. The other uses a
 * copy whose instrumentation properties set the log level to CONFIG, so the statistics lines
 * appear.
 */
package oracle.jvmd.agent;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AgentStartTest {

  @Test
  public void startsWithTheJvmFromTheAgentDirectory() throws Exception {
    String output = AgentRun.run(AgentRun.BUILT_AGENT_DIR, true, "plain");
    assertTrue(output, output.contains("Jvmd instrumentation premain starting"));
    // getCanonicalPath turns the relative default agent directory into the absolute form that
    // appears in the loading message.
    assertTrue(output, output.contains("Loading jvmd instrumentation agent configuration from file "
        + AgentRun.BUILT_AGENT_DIR.toFile().getCanonicalPath() + "/config/jvmd-instrumentation.properties"));
    assertTrue(output, output.contains("hello from app"));
    assertFalse(output, output.contains("SEVERE"));
    assertFalse(output, output.contains("Exception"));
  }

  @Test
  public void actionStatisticsAreLoggedAtConfigWithTheThrottlersLine() throws Exception {
    // The CONFIG level appended to the copied properties is what makes the statistics collector's
    // lines appear.
    String output = AgentRun.run(AgentRun.agentDir("jvmd.instrumentationAgent.loglevel=CONFIG", ""), true, "plain");
    assertTrue(output, output.contains("<CONFIG> <JVMD Instrumentation Agent|oracle.jvmd.agent.contextdata.common.ActionStatisticsCollector"));
    assertTrue(output, output.contains("Action statistics: ("));
    assertTrue(output, output.contains("Throttler statistics: Requests monitored: 0"));
  }
}
