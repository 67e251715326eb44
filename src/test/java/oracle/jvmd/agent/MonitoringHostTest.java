/*
 * Starts one testapp.App in loop mode with both the agent and the host jar as -javaagent. Each
 * command runs the host's main once against the target's pid, then waits for the reply in the
 * target's output. Every host call returns the output length at its start, so awaits search only
 * text printed from that command onward. Tests that change shared agent settings restore them:
 * throttling goes back to 1 and 100, logging back to stdout, and a stop is followed by start. The
 * last test starts its own target without the agent and loads it through the host.
 */
package oracle.jvmd.agent;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The monitoring host's commands, run by its main against a program that keeps running. */
public class MonitoringHostTest {
  /**
   * The wldf pointcut makes the action log each App.work call with its object. It is used only for
   * the target that receives the agent through load.
   */
  private static final String WORK_OBJECT_LOGGER =
      "oracle.jvmd.agent.probes.contextdata.wldf.ContextDataJustGetObjectAction=execution( * testapp.App work(...))";
  private static Path agentDir;
  private static AgentRun.Target target;

  /** A program started with both agents as -javaagent. */
  @BeforeClass
  public static void startTarget() throws Exception {
    agentDir = AgentRun.agentDir("", "");
    target = AgentRun.startTarget(agentDir, new String[] {"-javaagent:" + AgentRun.agentJar(agentDir),
        "-javaagent:" + AgentRun.HOST_JAR}, "loop");
  }

  @AfterClass
  public static void stopTarget() {
    target.close();
  }

  @Test
  public void withBothAgentsAsJavaagentTheStatusIsLoadedInstrumentingAndInitComplete() throws Exception {
    // status prints loaded, instrumenting and initComplete on one line, searched from where that
    // command began.
    target.await("status -> loaded=true instrumenting=true initComplete=true", target.host(agentDir, "status"));
  }

  @Test
  public void runtimeMonitoringCountsTheCallsUntilRemoved() throws Exception {
    checkRuntimeMonitoring(target, agentDir);
  }

  private static void checkRuntimeMonitoring(AgentRun.Target target, Path agentDir) throws Exception {
    // While the method is monitored the target prints rm= lines, and the await needs one that
    // reads rm=3.
    target.await("rm=3", target.host(agentDir, "addRuntimeMonitoring", "testapp.App", "work"));
    target.await("Removed instrumentation for testapp.App.work", target.host(agentDir, "removeRuntimeMonitoring", "testapp.App", "work"));
    // Waits 300 ms after removal for lines already under way, then checks that a further 500 ms of
    // output holds no rm= line.
    Thread.sleep(300);
    int removed = target.output().length();
    Thread.sleep(500);
    assertFalse(target.output(), target.output().substring(removed).contains("rm="));
  }

  @Test
  public void stopWaitsItsDelayForceStopStopsAtOnceAndStartStartsAgain() throws Exception {
    // stop with 1 delays stopping by one second. Right after it, status still reads
    // instrumenting=true, and after 1.5 s it reads false.
    target.host(agentDir, "stop", "1");
    target.await("instrumenting=true", target.host(agentDir, "status"));
    Thread.sleep(1500);
    target.await("instrumenting=false", target.host(agentDir, "status"));
    target.host(agentDir, "start");
    // forceStop, unlike stop, needs no wait before status reads instrumenting=false.
    target.host(agentDir, "forceStop");
    target.await("instrumenting=false", target.host(agentDir, "status"));
    target.host(agentDir, "start");
    target.await("instrumenting=true", target.host(agentDir, "status"));
  }

  @Test
  public void logFileThenLogLevelLogsIntoThatFileAtThatLevel() throws Exception {
    // The given name is a base: the agent writes agent.inst beside it, and that file is read
    // below.
    Path log = Files.createTempDirectory("jvmd-log").resolve("agent");
    target.host(agentDir, "logFile", log.toString());
    // With FINE set after the file, the start command logs its Instrumentation enabled line into
    // that file.
    target.host(agentDir, "logLevel", "FINE");
    target.host(agentDir, "start");
    String logged = new String(Files.readAllBytes(log.resolveSibling("agent.inst")), StandardCharsets.UTF_8);
    // Back to stdout, so later tests on the shared target see log lines in its output.
    target.host(agentDir, "logFile", "stdout");
    assertTrue(logged, logged.contains("<FINE> <JVMD Instrumentation Agent|oracle.jvmd.agent.api.impl.JvmdInstrumentationAgentApi|startInstrumentation> <Instrumentation enabled>"));
  }

  @Test
  public void throttlingChangesThePeriodAndCount() throws Exception {
    target.host(agentDir, "throttling", "10", "2");
    target.await("throttlingPeriod=10 throttlingCount=2", target.host(agentDir, "status"));
    // Restores 1 and 100, the values RequestTrackingTest expects on the server page.
    target.host(agentDir, "throttling", "1", "100");
  }

  @Test
  public void loadReweavesLoadedClassesAndUnloadRestoresThem() throws Exception {
    Path dir = AgentRun.agentDir("", WORK_OBJECT_LOGGER);
    // A separate target with no agent. Try-with-resources destroys its process at the end.
    try (AgentRun.Target plain = AgentRun.startTarget(dir, new String[0], "loop")) {
      // load hands the agent in at runtime and weaves classes already loaded, so App.work starts
      // logging its object.
      int loaded = plain.host(dir, "load");
      plain.await("handed in, instrumenting=true", loaded);
      plain.await("at testapp.App.work, object", loaded);
      plain.await("status -> loaded=true instrumenting=true initComplete=true", plain.host(dir, "status"));
      // Runtime monitoring must also work on an agent that was loaded through the host.
      checkRuntimeMonitoring(plain, dir);
      plain.await("Class re-transformation completed", plain.host(dir, "unload"));
      int started = plain.host(dir, "start");
      Thread.sleep(500);
      // After unload, starting again logs no woven App.work call within half a second.
      assertFalse(plain.output(), plain.output().substring(started).contains("at testapp.App.work"));
    }
  }
}
