/*
 * Stand-in for the in-process monitoring host (the code calls it jamagent) that drives the
 * instrumentation agent (see README, "Stand-ins").
 */
package stubs.host;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import oracle.jvmd.agent.api.JvmdInstrumentationAgent;
import oracle.jvmd.agent.api.ThreadAttributes;
import oracle.jvmd.agent.api.impl.JvmdInstrumentationAgentImpl;
import oracle.jvmd.agent.jamagent.api.JvmdInstrumentationAgentJamagentApi;

/** The host's side of the agent's API: thread ids and counters for the calling thread, and the host's calls. */
public class HostJamagentApi implements JvmdInstrumentationAgentJamagentApi {
  /** Counter keys; 5, 6 and -1 are the agent's own. */
  static final int ELAPSED_NANOS = 1;
  static final int CPU_NANOS = 2;
  static final int USER_NANOS = 3;
  static final int ALLOCATED_BYTES = 4;

  private static final ThreadMXBean THREADS = ManagementFactory.getThreadMXBean();

  /** The OS id of the calling thread: on Linux the last element of /proc/thread-self. */
  public long getCurrentThreadOsId() {
    try {
      return Long.parseLong(Files.readSymbolicLink(Paths.get("/proc/thread-self")).getFileName().toString());
    } catch (Exception e) {
      return Thread.currentThread().getId();
    }
  }

  public Map<Integer, Long> getTimesAndResourcesCountersForCurrentThread() {
    Map<Integer, Long> counters = new HashMap<Integer, Long>();
    counters.put(ELAPSED_NANOS, System.nanoTime());
    if (THREADS.isCurrentThreadCpuTimeSupported()) {
      counters.put(CPU_NANOS, THREADS.getCurrentThreadCpuTime());
      counters.put(USER_NANOS, THREADS.getCurrentThreadUserTime());
    }
    if (THREADS instanceof com.sun.management.ThreadMXBean) {
      counters.put(ALLOCATED_BYTES, ((com.sun.management.ThreadMXBean) THREADS).getThreadAllocatedBytes(Thread.currentThread().getId()));
    }
    return counters;
  }

  static void handIn() {
    JvmdInstrumentationAgent agent = new JvmdInstrumentationAgentImpl();
    agent.setJamagentApi(new HostJamagentApi());
    agent.startInstrumentation();
    System.out.println("jamagent host: handed in, instrumenting=" + agent.isInstrumenting());
  }

  static void run(String[] command) {
    JvmdInstrumentationAgent agent = new JvmdInstrumentationAgentImpl();
    Object result;
    switch (command[0]) {
      case "start": result = agent.startInstrumentation(); break;
      case "stop": result = command.length > 1 ? agent.stopInstrumentation(Integer.parseInt(command[1])) : agent.stopInstrumentation(); break;
      case "forceStop": result = agent.forceStopInstrumentation(); break;
      case "addRuntimeMonitoring": agent.addRuntimeMonitoringInstrumentation(command[1], command[2]); result = "done"; break;
      case "removeRuntimeMonitoring": agent.removeRuntimeMonitoringInstrumentation(command[1], command[2]); result = "done"; break;
      case "throttling":
        agent.setThrottlingPeriod(Integer.parseInt(command[1]));
        agent.setThrottlingCount(Integer.parseInt(command[2]));
        result = "period=" + agent.getThrottlingPeriod() + " count=" + agent.getThrottlingCount();
        break;
      case "logLevel": agent.setLogLevel(Level.parse(command[1])); result = "done"; break;
      case "logFile": agent.setLogFile(command[1]); result = "done"; break;
      case "resetCompleted":
        StringBuilder requests = new StringBuilder();
        List<ThreadAttributes.RequestInformation> completed = agent.resetCompletedRequestsInformation();
        for (ThreadAttributes.RequestInformation request : completed != null ? completed : new ArrayList<ThreadAttributes.RequestInformation>()) {
          requests.append("\n  ").append(request.getAttributeMap()).append(" counters=").append(request.getCounters());
        }
        result = (completed != null ? completed.size() : 0) + " requests" + requests;
        break;
      case "resetAggregated": result = agent.resetAggregatedData().getAggregatedDataMap(); break;
      case "status":
        result = "loaded=" + agent.isLoaded() + " instrumenting=" + agent.isInstrumenting()
            + " initComplete=" + agent.isInstrumentationAgentInitComplete() + " bciThreads=" + agent.getAllBciThreadIds()
            + " threadOsIds=" + agent.getThreadOsIds() + " throttlingPeriod=" + agent.getThrottlingPeriod()
            + " throttlingCount=" + agent.getThrottlingCount();
        break;
      default: result = "unknown command";
    }
    System.out.println("jamagent host: " + String.join(" ", command) + " -> " + result);
  }
}
