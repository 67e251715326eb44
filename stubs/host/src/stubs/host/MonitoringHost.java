/*
 * Stand-in for the in-process monitoring host (the code calls it jamagent) that drives the
 * instrumentation agent (see README, "Stand-ins"). It does the host's part and no more.
 */
package stubs.host;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.sun.tools.attach.VirtualMachine;

/**
 * As a Java agent, started after the instrumentation agent (a second -javaagent, or attached after
 * it), it hands in its jamagent API and starts instrumentation. Attached again with a command, it
 * runs that one API call in the target and prints the result there.
 * <p>
 * Its main attaches to a JVM by process id: {@code <pid> load|unload|<command> [arguments]}.
 * This class uses no agent class itself, so its main runs without the agent on the class path.
 */
public class MonitoringHost {

  public static void premain(String args, Instrumentation inst) {
    HostJamagentApi.handIn();
  }

  public static void agentmain(String args, Instrumentation inst) {
    if (args == null || args.trim().isEmpty()) {
      HostJamagentApi.handIn();
    } else {
      HostJamagentApi.run(args.trim().split("\\s+"));
    }
  }

  public static void main(String[] args) throws Exception {
    if (args.length < 2) {
      System.err.println("Usage: java -jar jvmd-host.jar <pid> load|unload|start|stop [seconds]|forceStop|"
          + "addRuntimeMonitoring <class> <method>|removeRuntimeMonitoring <class> <method>|throttling <period> <count>|"
          + "logLevel <level>|logFile <path>|resetCompleted|resetAggregated|status");
      System.exit(2);
    }
    String agentDir = System.getProperty("jvmd.agent.dir", "target/jvmd-agent");
    String agentJar = new File(agentDir, "lib/jvmd-agent.jar").getPath();
    String hostJar = new File(MonitoringHost.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    VirtualMachine vm = VirtualMachine.attach(args[0]);
    try {
      if (args[1].equals("load")) {
        // Settings lines only: an attach argument holds at most 1024 bytes.
        StringBuilder options = new StringBuilder("load=true");
        for (String line : Files.readAllLines(Paths.get(agentDir, "config", "jvmd-instrumentation.properties"), StandardCharsets.UTF_8)) {
          if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
            options.append('\n').append(line.trim());
          }
        }
        vm.loadAgent(agentJar, options.toString());
        vm.loadAgent(hostJar, "");
      } else if (args[1].equals("unload")) {
        vm.loadAgent(agentJar, "load=false");
      } else {
        vm.loadAgent(hostJar, String.join(" ", java.util.Arrays.copyOfRange(args, 1, args.length)));
      }
    } finally {
      vm.detach();
    }
  }
}
