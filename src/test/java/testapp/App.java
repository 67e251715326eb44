package testapp;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Writer;
import java.lang.reflect.Proxy;

import com.sun.tools.attach.VirtualMachine;


/** The monitored program of the forked-JVM tests; its first argument says what it does. */
public class App {
  static IllegalStateException thrown;

  interface Task {
    void run();
  }

  /** An instance of a class defined at run time, which has no class file. */
  static final Task task = (Task) Proxy.newProxyInstance(App.class.getClassLoader(), new Class<?>[] {Task.class},
      (proxy, method, args) -> method.getName().equals("toString") ? "task" : null);

  public int work(int x) {
    return x * 2;
  }

  public void fail() {
    thrown = new IllegalStateException("failed on purpose");
    throw thrown;
  }

  public void pause(long millis) throws InterruptedException {
    Thread.sleep(millis);
  }

  public void outer() {
    inner();
  }

  public void inner() {
    System.out.println("inner ran");
  }

  /** The calls of work() that runtime monitoring counted, once the agent is there (by reflection: it may come later). */
  static String runtimeMonitoringCount() {
    try {
      Class<?> dataClass = Class.forName("oracle.jvmd.agent.runtimemonitoring.RuntimeMonitoringData");
      Object data = dataClass.getMethod("getInstance").invoke(null);
      Object method = dataClass.getMethod("getRuntimeMonitoringMethodData", String.class, String.class).invoke(data, "testapp.App", "work");
      return method == null ? null : method.getClass().getMethod("getCount").invoke(method).toString();
    } catch (Exception e) {
      return null;
    }
  }

  public static void main(String[] args) throws Exception {
    App app = new App();
    if (args[0].equals("plain")) {
      System.out.println("hello from app");
    } else if (args[0].equals("weave")) {
      System.out.println("result " + app.work(21));
      File file = File.createTempFile("app", ".txt");
      try (Writer writer = new FileWriter(file)) {
        writer.write("hi");
      }
      FileReader reader = new FileReader(file);
      System.out.println("read " + (char) reader.read());
      reader.close();
      try {
        app.fail();
      } catch (IllegalStateException e) {
        System.out.println("caught the same exception: " + (e == thrown));
      }
      app.outer();
      app.inner();
    } else if (args[0].equals("attach")) {
      System.out.println("phase=before " + app.work(1));
      VirtualMachine vm = VirtualMachine.attach(Long.toString(ProcessHandle.current().pid()));
      vm.loadAgent(System.getProperty("agent.jar"), args[1].replace("\\n", "\n"));
      // The agent's classes are seen from here on, so the rest runs in a class linked only now.
      Attached.run(app, vm);
    } else if (args[0].equals("loop")) {
      System.out.println("phase=looping");
      String counted = null;
      while (true) {
        app.work(5);
        String count = runtimeMonitoringCount();
        if (count != null && !count.equals(counted)) {
          System.out.println("rm=" + count);
          counted = count;
        }
        Thread.sleep(50);
      }
    } else if (args[0].equals("runtime")) {
      Attached.runtimeMonitoring(app);
    }
  }
}
