package oracle.jvmd.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Runs the packaged agent in a forked JVM, from a copy of the agent directory with its own settings. */
public class AgentRun {
  public static final Path BUILT_AGENT_DIR = Paths.get(System.getProperty("agent.dir", "target/jvmd-agent"));

  /** A copy of the built agent directory; the given lines are added to its two configuration files. */
  public static Path agentDir(String instrumentationProperties, String wldfProperties) throws IOException {
    Path dir = Files.createTempDirectory("jvmd-agent");
    for (String name : Arrays.asList("lib/jvmd-agent.jar", "jvmd.jar", "libbci/jvmd.jar", "config/jvmd-instrumentation.properties",
        "config/jvmd-wldf.properties", "config/Aspect.filters")) {
      Files.createDirectories(dir.resolve(name).getParent());
      Files.copy(BUILT_AGENT_DIR.resolve(name), dir.resolve(name));
    }
    append(dir.resolve("config/jvmd-instrumentation.properties"), instrumentationProperties);
    append(dir.resolve("config/jvmd-wldf.properties"), wldfProperties);
    return dir;
  }

  private static void append(Path file, String lines) throws IOException {
    Files.write(file, ("\n" + lines + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
  }

  public static String agentJar(Path agentDir) {
    return agentDir.resolve("lib/jvmd-agent.jar").toString();
  }

  public static final String HOST_JAR = BUILT_AGENT_DIR.resolveSibling("jvmd-host.jar").toString();

  private static String java() {
    return Paths.get(System.getProperty("java.home"), "bin", "java").toString();
  }

  /** Runs testapp.App with the agent started by -javaagent (when withAgent) and returns its output. */
  public static String run(Path agentDir, boolean withAgent, String... appArgs) throws Exception {
    return run(agentDir, withAgent ? new String[] {"-javaagent:" + agentJar(agentDir)} : new String[0], appArgs);
  }

  /** Runs testapp.App with these JVM options and returns its output. */
  public static String run(Path agentDir, String[] jvmOptions, String... appArgs) throws Exception {
    Process process = start(agentDir, jvmOptions, appArgs);
    byte[] out = process.getInputStream().readAllBytes();
    process.waitFor(60, TimeUnit.SECONDS);
    String output = new String(out, StandardCharsets.UTF_8);
    assertEquals("exit code, output:\n" + output, 0, process.exitValue());
    return output;
  }

  /** A running testapp.App whose output is collected as it comes. */
  public static class Target implements AutoCloseable {
    public final Process process;
    public int port;
    private final StringBuffer output = new StringBuffer();

    Target(Process process) {
      this.process = process;
      Thread reader = new Thread(() -> {
        try {
          byte[] buffer = new byte[8192];
          int n;
          while ((n = process.getInputStream().read(buffer)) > 0) {
            output.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
          }
        } catch (IOException e) {
          // the process ended
        }
      });
      reader.setDaemon(true);
      reader.start();
    }

    public String output() {
      return output.toString();
    }

    /** Waits up to 20 s for the text to appear after the given output position; returns the output. */
    public String await(String text, int from) throws InterruptedException {
      assertTrue("no '" + text + "' in:\n" + output(), waitFor(text, from, 1) >= 1);
      return output();
    }

    /** Waits up to 20 s for the text to appear that many times after the given output position, and no more. */
    public void awaitCount(String text, int from, int times) throws InterruptedException {
      assertEquals("'" + text + "' in:\n" + output(), times, waitFor(text, from, times));
    }

    private int waitFor(String text, int from, int times) throws InterruptedException {
      for (int i = 0; i < 200 && count(output().substring(from), text) < times; i++) {
        Thread.sleep(100);
      }
      return count(output().substring(from), text);
    }

    /** Runs the monitoring host's main against this target: one command, as a user runs it. */
    public int host(Path agentDir, String... command) throws Exception {
      int from = output.length();
      List<String> line = new ArrayList<String>(Arrays.asList(java(), "-Djvmd.agent.dir=" + agentDir, "-jar", HOST_JAR,
          Long.toString(process.pid())));
      line.addAll(Arrays.asList(command));
      Process host = new ProcessBuilder(line).redirectErrorStream(true).start();
      String hostOutput = new String(host.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      host.waitFor(60, TimeUnit.SECONDS);
      assertEquals("host output:\n" + hostOutput + "\ntarget output:\n" + output(), 0, host.exitValue());
      return from;
    }

    public void close() {
      process.destroyForcibly();
    }
  }

  public static Target startTarget(Path agentDir, String[] jvmOptions, String... appArgs) throws Exception {
    Target target = new Target(start(agentDir, jvmOptions, appArgs));
    target.await("phase=", 0);
    return target;
  }

  public static final Path SERVER_DIR = BUILT_AGENT_DIR.resolveSibling("server");

  /** The server stand-in on a free port, with the agent and the host as -javaagent, and DMS when asked. */
  public static Target startServer(Path agentDir, boolean dms, String... jvmOptions) throws Exception {
    int port;
    try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    String classPath = SERVER_DIR.resolve("jvmd-server.jar") + (dms ? File.pathSeparator + SERVER_DIR.resolve("jvmd-dms.jar") : "");
    List<String> command = new ArrayList<String>(Arrays.asList(java(), "-javaagent:" + agentJar(agentDir), "-javaagent:" + HOST_JAR));
    for (String module : new String[] {"java.io", "sun.nio.cs", "java.net", "sun.net.www.protocol.http", "java.lang"}) {
      command.add("--add-opens=java.base/" + module + "=ALL-UNNAMED");
    }
    command.addAll(Arrays.asList(jvmOptions));
    command.addAll(Arrays.asList("-cp", classPath, "stubs.server.AppServer", Integer.toString(port)));
    Target server = new Target(new ProcessBuilder(command).redirectErrorStream(true).start());
    server.port = port;
    server.await("server started", 0);
    return server;
  }

  /** A GET on the server: the response's headers (the status line under null) and its body under "body". */
  public static java.util.Map<String, String> get(Target server, String path, String... headers) throws IOException {
    java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL("http://localhost:" + server.port + path).openConnection();
    for (int i = 0; i < headers.length; i += 2) {
      connection.setRequestProperty(headers[i], headers[i + 1]);
    }
    java.util.Map<String, String> response = new java.util.HashMap<String, String>();
    response.put("body", new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    for (String name : connection.getHeaderFields().keySet()) {
      response.put(name, connection.getHeaderField(name));
    }
    return response;
  }

  private static Process start(Path agentDir, String[] jvmOptions, String... appArgs) throws IOException {
    List<String> command = new ArrayList<String>();
    command.add(java());
    command.addAll(Arrays.asList(jvmOptions));
    command.add("-Djdk.attach.allowAttachSelf=true");
    command.add("-Dagent.jar=" + agentJar(agentDir));
    command.add("--add-opens=java.base/java.io=ALL-UNNAMED");
    command.add("--add-opens=java.base/sun.nio.cs=ALL-UNNAMED");
    command.add("-cp");
    command.add(System.getProperty("test.classes", "target/test-classes"));
    command.add("testapp.App");
    command.addAll(Arrays.asList(appArgs));
    return new ProcessBuilder(command).redirectErrorStream(true).start();
  }

  public static int count(String output, String text) {
    Matcher m = Pattern.compile(Pattern.quote(text)).matcher(output);
    int n = 0;
    while (m.find()) {
      n++;
    }
    return n;
  }

  /** The output of one phase: from the line of the previous phase marker to this marker's line, which ends it. */
  public static String section(String output, String marker) {
    int end = output.indexOf(marker);
    int start = output.lastIndexOf("phase=", end - 1);
    return output.substring(start < 0 ? 0 : start, output.indexOf('\n', end));
  }

  static {
    if (!new File(BUILT_AGENT_DIR.toFile(), "lib/jvmd-agent.jar").isFile()) {
      throw new IllegalStateException("The agent directory is built by 'mvn package' first: " + BUILT_AGENT_DIR);
    }
  }
}
