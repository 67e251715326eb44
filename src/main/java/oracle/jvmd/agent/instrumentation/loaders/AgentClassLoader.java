package oracle.jvmd.agent.instrumentation.loaders;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

import oracle.jvmd.agent.contextdata.common.AgentLogger;
import oracle.jvmd.agent.instrumentation.handlers.InvocationHandler;
import oracle.jvmd.agent.instrumentation.handlers.RuntimeMonitoringHandler;

public class AgentClassLoader {
  private static URLClassLoader ourInstance;

  static {
    // Builds the loader when this class is first loaded. Failures print a stack trace instead of
    // breaking class initialisation.
    try {
      getInstance();
    } catch (Throwable t) {
      //
      // Don't call logger here so we won't get class not
      // found exception for the AgentLogger class
      //
      t.printStackTrace();
    }
  }

  /**
   * Lazily creates one loader over libbci/jvmd.jar under the agent directory. Returns null if the
   * jar URL is malformed, and ourInstance stays null so the next call tries again.
   */
  public static URLClassLoader getInstance() {
    if (null == ourInstance) {
      URL agentJar = null;
      try {
        agentJar =
            new URL("file:///" + getAgentDir() + File.separator + "libbci" +
                    File.separator + "jvmd.jar");
      } catch (MalformedURLException e) {
        AgentLogger.getInstance().logException("Failed to load jvmd.jar", e);
        return null;
      }

      // The parent defaults to the calling thread's context loader, or to the agent's own loader
      // when the thread has none (the attach listener thread, on an attach).
      ClassLoader current = Thread.currentThread().getContextClassLoader();
      if (current == null) {
        current = AgentClassLoader.class.getClassLoader();
      }
      ClassLoader systemCl = ClassLoader.getSystemClassLoader();

      //
      // On WebSphere, use its extension classloader as the parent so that
      // application server classes can be resolved from the agent jar
      //
      for (ClassLoader parent = current;
           parent != null && parent != systemCl;
           parent = parent.getParent()) {
        // The walk stops before the system loader. If no loader matches, the context loader itself
        // stays the parent.
        if (parent.getClass().getName().equals("com.ibm.ws.bootstrap.ExtClassLoader")) {
          current = parent;
          break;
        }
      }
      ourInstance =
          URLClassLoader.newInstance(new URL[] { agentJar }, current);
    }

    return ourInstance;
  }

  /**
   * Returns the canonical parent of the directory that holds this class's code source. For
   * example, /opt/agent/lib/agent.jar gives /opt/agent. Returns null if canonicalisation fails.
   */
  public static String getAgentDir() {
    String agentDir = null;
    String jarLocation =
      AgentClassLoader.class.getProtectionDomain().getCodeSource().getLocation().getPath();
    if (jarLocation != null) {
      String jarDir;
      // With no slash the working directory stands in, so the result is its parent.
      if (jarLocation.contains("/")) {
        jarDir = jarLocation.substring(0, jarLocation.lastIndexOf("/"));
      } else
        jarDir = ".";

      try {
        agentDir = new File(jarDir + File.separator + "..").getCanonicalPath();
      } catch (IOException ioe) {
        AgentLogger.getInstance().logException("Cannot determine instrumentation agent base directory from %s",
                                               ioe, jarLocation);
      }
    }
    return agentDir;
  }

  private AgentClassLoader() {
  }

  /**
   * The cast runs outside getAgentObj's catch, so a loaded class of the wrong type throws
   * ClassCastException here. A null result casts without error.
   */
  public static InvocationHandler getInvocationHandler(String handlerClassName) {
    return (InvocationHandler) getAgentObj(handlerClassName);
  }

  public static RuntimeMonitoringHandler getRuntimeMonitoringHandler(String handlerClassName) {
    return (RuntimeMonitoringHandler) getAgentObj(handlerClassName);
  }

  /**
   * Loads and initialises the class through the agent loader, then calls its no-arg constructor.
   * Any failure is logged and returns null rather than throwing.
   */
  public static Object getAgentObj(String agentClassName) {
    try {
      Class<?> clazz = Class.forName(agentClassName, true, getInstance());
      return clazz.newInstance();
    } catch (Throwable t) {
      AgentLogger.getInstance().logException("Handler initialization failed. Handler: %s", t, agentClassName);
      return null;
    }
  }
}
