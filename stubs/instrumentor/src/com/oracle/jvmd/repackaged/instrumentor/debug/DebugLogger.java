package com.oracle.jvmd.repackaged.instrumentor.debug;

import java.util.logging.Logger;

/*
 * Stand-in for the instrumentation engine that was bundled with the agent (see README, "Stand-ins").
 */
/** The engine's debug logging goes to one JDK logger. */
public class DebugLogger {
  private static final DebugLogger DEFAULT = new DebugLogger();
  private final Logger logger = Logger.getLogger("com.oracle.jvmd.repackaged.instrumentor");

  public static DebugLogger getDefaultDebugLoggerRepository() {
    return DEFAULT;
  }

  public Logger getLogger() {
    return logger;
  }
}
