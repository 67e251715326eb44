/*
 * Runs inside App once the agent is attached, through the agent's API. run waits for the agent to
 * finish starting and calls woven code. It then loads the agent again with load=false, detaches
 * and calls work once more. runtimeMonitoring adds and removes runtime monitoring of App.work
 * around known calls and prints the counts. It then measures two overlapping calls to App.pause.
 */
package testapp;

import com.sun.tools.attach.VirtualMachine;

import oracle.jvmd.agent.api.JvmdInstrumentationAgent;
import oracle.jvmd.agent.api.impl.JvmdInstrumentationAgentImpl;
import oracle.jvmd.agent.runtimemonitoring.RuntimeMonitoringData;

/** What the program does through the agent's API once the agent is there. */
class Attached {
  static void run(App app, VirtualMachine vm) throws Exception {
    JvmdInstrumentationAgent api = new JvmdInstrumentationAgentImpl();
    // Polls at most 100 times, 100 ms apart, so about 10 s; it goes on even if start-up never
    // completes.
    for (int i = 0; i < 100 && !api.isInstrumentationAgentInitComplete(); i++) {
      Thread.sleep(100);
    }
    // The proxy task's class has no class file, and it is used only once the agent is there.
    App.task.run();
    System.out.println("phase=loaded " + app.work(2));
    vm.loadAgent(System.getProperty("agent.jar"), "load=false");
    vm.detach();
    // Waits 1.5 s after detaching before the next call, which gives the second load time to act.
    Thread.sleep(1500);
    // Woven code left behind would run its actions again now.
    api.startInstrumentation();
    System.out.println("phase=unloaded " + app.work(3) + " loaded=" + api.isLoaded());
  }

  static void runtimeMonitoring(App app) throws Exception {
    JvmdInstrumentationAgent api = new JvmdInstrumentationAgentImpl();
    System.out.println("initComplete=" + api.isInstrumentationAgentInitComplete());
    // This call comes before monitoring is added and the one at 282 after it is removed. Comparing
    // count with countAfterRemove shows whether only the three calls in between (i = 0, 1, 2) were
    // counted.
    app.work(1);
    api.addRuntimeMonitoringInstrumentation("testapp.App", "work");
    for (int i = 0; i < 3; i++) {
      app.work(i);
    }
    RuntimeMonitoringData.RuntimeMonitoringMethodData data =
        RuntimeMonitoringData.getInstance().getRuntimeMonitoringMethodData("testapp.App", "work");
    System.out.println("count=" + data.getCount() + " nanos=" + data.getAccumulatedExecutionTime());
    // Worker is first used here, so its class loads while runtime monitoring is active.
    new Worker().run();
    api.removeRuntimeMonitoringInstrumentation("testapp.App", "work");
    app.work(4);
    System.out.println("countAfterRemove=" + data.getCount());
    // Two overlapping calls: 800 ms, and 100 ms started 300 ms later on another thread.
    api.addRuntimeMonitoringInstrumentation("testapp.App", "pause");
    Thread first = new Thread(() -> {
      try {
        app.pause(800);
      } catch (InterruptedException e) {
      }
    });
    first.start();
    Thread.sleep(300);
    app.pause(100);
    first.join();
    // The two calls take about 900 ms together (800 + 100) but span only about 800 ms of wall
    // time. The printed milliseconds show which of these the accumulated time follows.
    System.out.println("overlapMillis=" + RuntimeMonitoringData.getInstance()
        .getRuntimeMonitoringMethodData("testapp.App", "pause").getAccumulatedExecutionTime() / 1000000);
  }
}
