/*
 * Starts testapp.App in its attach mode without -javaagent and hands it the agent options as one
 * argument. It then counts woven stack lines in the output of each phase: before loading, after
 * loading, and after unloading.
 */
package oracle.jvmd.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;

import org.junit.Test;

public class AttachTest {

  /** Options hold only what differs from the defaults, as the host may pass them. */
  @Test
  public void attachWeavesLoadedClassesAndDetachRestoresTheirCode() throws Exception {
    // The second pointcut is the one that produces the testapp.$Proxy0.run lines counted below.
    Path agentDir = AgentRun.agentDir("", "oracle.jvmd.agent.probes.contextdata.wldf.ContextDataJustGetObjectAction="
        + "execution( * testapp.App work(...)) OR execution( * +testapp.App$Task run(...))");
    // The Java literal passes a backslash followed by n, not a newline, between the two options
    // inside the single argument.
    String output = AgentRun.run(agentDir, false, "attach", "load=true\\njvmd.instrumentationAgent.waitForJvmd=false");
    assertEquals(output, 0, AgentRun.count(AgentRun.section(output, "phase=before"), "at testapp.App.work"));
    // section cuts from the previous phase= marker to the end of this marker's line, so the counts
    // belong to this phase only.
    assertEquals(output, 2, AgentRun.count(AgentRun.section(output, "phase=loaded"), "at testapp.App.work"));
    assertEquals(output, 2, AgentRun.count(AgentRun.section(output, "phase=loaded"), "at testapp.$Proxy0.run"));
    String unloaded = AgentRun.section(output, "phase=unloaded");
    // After unloading, the app reports loaded=false and no woven App.work line remains in that
    // phase.
    assertTrue(output, unloaded.contains("phase=unloaded 6 loaded=false"));
    assertEquals(output, 0, AgentRun.count(unloaded, "at testapp.App.work"));
  }
}
