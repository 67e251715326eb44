/*
 * Forks one run of testapp.App in "weave" mode with the agent given as -javaagent. The run has
 * context-data actions on several App methods and on FileReader.read calls, an excludeFlowWithin
 * on outer, and a before-advice PrintAction on work. runWovenProgram runs it once and keeps the
 * agent folder and the output in static fields that every test shares. Most tests count marker
 * lines in that output or read the dumped class files. The last two tests work inside this JVM:
 * one processes a hand-built join point, the other uses an engine whose specifications throw.
 */
package oracle.jvmd.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import com.oracle.jvmd.repackaged.instrumentor.instrumentation.LocalHolder;
import com.oracle.jvmd.repackaged.instrumentor.instrumentation.MonitorLocalHolder;
import com.oracle.jvmd.repackaged.instrumentor.instrumentation.engine.base.MonitorSpecificationBase;

import oracle.jvmd.agent.api.impl.JvmdInstrumentationAgentApi;
import oracle.jvmd.agent.instrumentation.APMInstrumentationSupport;
import oracle.jvmd.agent.instrumentation.engines.InstrumentationEngine;
import testapp.App;

import org.junit.BeforeClass;
import org.junit.Test;

/** One run of a woven program, started with -javaagent and instrumenting from the start. */
public class WeavingTest {
  /**
   * Prefix of the action class names used as property keys; the hand-built monitor in the
   * in-process test names its action with it as well.
   */
  private static final String ACTIONS = "oracle.jvmd.agent.probes.contextdata.wldf.";
  private static Path agentDir;
  private static String output;

  @BeforeClass
  public static void runWovenProgram() throws Exception {
    // The first string holds agent properties; the second maps each action class to its pointcut,
    // with alternatives joined by OR.
    agentDir = AgentRun.agentDir(
        "jvmd.instrumentationAgent.waitForJvmd=false\njvmd.instrumentationAgent.debug.extractInfo=true",
        ACTIONS + "ContextDataJustGetObjectAction=execution( * testapp.App work(...)) OR call( * java.io.FileReader read(...))"
            + " OR execution( * testapp.App fail(...)) OR execution( * testapp.App inner(...))\n"
            + ACTIONS + "ContextDataIoInfoAction=call( * java.io.FileReader read(...))\n"
            + "excludeFlowWithin=execution( * testapp.App outer(...))\n"
            + "testapp.PrintAction=before:execution( * testapp.App work(...))");
    // The dump flags make the run write the class bytes before and after weaving under dump/ in
    // the agent folder, and trace the preprocessing and the support calls.
    output = AgentRun.run(agentDir, new String[] {"-javaagent:" + AgentRun.agentJar(agentDir), "-Dap.nano.dumpClasses=true",
        "-Dap.nano.dumpPreprocessInfo=true", "-Dap.nano.dumpWLDFInfo=true"}, "weave");
  }

  @Test
  public void executionAndCallJoinPointsRunTheirActionsOnEntryAndExit() {
    // main calls work and FileReader.read once each, so the two lines per method are one on entry
    // and one on exit.
    assertEquals(output, 2, AgentRun.count(output, "at testapp.App.work, object = testapp.App@"));
    assertEquals(output, 2, AgentRun.count(output, "at java.io.FileReader.read, object = java.io.FileReader@"));
    assertTrue(output, output.contains("result 42\n"));
    assertTrue(output, output.contains("read h\n"));
  }

  @Test
  public void aThrowingMethodReachesPostProcessAndItsCallerGetsTheSameException() {
    // fail runs once, so the second line shows its action finished even though the method threw.
    assertEquals(output, 2, AgentRun.count(output, "at testapp.App.fail, object = testapp.App@"));
    assertTrue(output, output.contains("caught the same exception: true"));
  }

  @Test
  public void excludeFlowWithinSuppressesTheActionsInsideItsFlowOnly() {
    // inner runs twice, once inside outer and once directly, so both "inner ran" lines appear. The
    // two action lines come only from the direct call; the call inside outer gives none.
    assertEquals(output, 2, AgentRun.count(output, "inner ran"));
    assertEquals(output, 2, AgentRun.count(output, "at testapp.App.inner, object"));
  }

  @Test
  public void beforeAdviceRunsAStatelessAction() {
    // work runs once and the before: advice acts only on entry, so there is exactly one line.
    assertEquals(output, 1, AgentRun.count(output, "process at testapp.App.work"));
  }

  @Test
  public void theDebugFlagPrintsTheThreadsAttributesAsEachObjectIsHandled() throws Exception {
    assertTrue(output, output.contains("Thread:" ));
    assertTrue(output, output.contains("IOAction=read"));
    // toRealPath resolves links in the temp folder. The temp file's name starts with "app", so the
    // contains check matches the resolved path plus that prefix.
    assertTrue(output, output.contains("IOFileName=" + Paths.get(System.getProperty("java.io.tmpdir")).toRealPath().resolve("app")));
  }

  @Test
  public void theDumpAidsWriteTheClassBytesAndTraceThePreprocessingAndTheSupportCalls() throws Exception {
    byte[] before = Files.readAllBytes(agentDir.resolve("dump/before/testapp.App.class"));
    byte[] after = Files.readAllBytes(agentDir.resolve("dump/after/testapp.App.class"));
    assertTrue(after.length > before.length);
    assertTrue(output, output.contains("PreProcessing testapp/App. Thread: main"));
    assertTrue(output, output.contains("APMInstrumentationSupport preProcess called for: "));
  }

  @Test
  public void aMonitorOfTheClassBasedFactoryThrowsNothingIntoTheApplication() throws Throwable {
    // Builds by hand what woven code holds: one monitor for the context-data action, and a join
    // point for App.work.
    MonitorLocalHolder monitorHolder = new MonitorLocalHolder();
    monitorHolder.monitor = APMInstrumentationSupport.getMonitor(App.class, ACTIONS + "ContextDataJustGetObjectAction");
    LocalHolder holder = new LocalHolder();
    holder.monitorHolder = new MonitorLocalHolder[] {monitorHolder};
    holder.jp = APMInstrumentationSupport.createJoinPoint(App.class, "App.java", "testapp.App", "work", "()I", 1,
        null, null, null, null, false);
    JvmdInstrumentationAgentApi api = JvmdInstrumentationAgentApi.getInstance();
    api.startInstrumentation();
    // The test passes only if process throws nothing. The finally stops instrumentation even if it
    // does throw.
    try {
      APMInstrumentationSupport.process(holder);
    } finally {
      api.forceStopInstrumentation();
    }
  }

  @Test
  public void anEngineWhoseWeaverCouldNotBeBuiltInstrumentsNothing() {
    // Because prepareMonitorSpecifications throws, the weaver cannot be built. Both forms of
    // wouldClassBeInstrumented must then answer false rather than throw.
    InstrumentationEngine engine = new InstrumentationEngine() {
      protected MonitorSpecificationBase[] prepareMonitorSpecifications() {
        throw new IllegalStateException("no specifications");
      }

      public String getEngineName() {
        return "Unbuilt";
      }
    };
    assertFalse(engine.wouldClassBeInstrumented(App.class));
    assertFalse(engine.wouldClassBeInstrumented(App.class.getClassLoader(), "testapp.App"));
  }
}
