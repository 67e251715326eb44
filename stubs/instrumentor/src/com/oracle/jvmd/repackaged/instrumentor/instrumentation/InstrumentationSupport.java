package com.oracle.jvmd.repackaged.instrumentor.instrumentation;

/*
 * Stand-in for the instrumentation engine that was bundled with the agent (see README, "Stand-ins").
 */
import java.util.Arrays;

/** Argument arrays whose values are withheld. */
public class InstrumentationSupport {
  private static final Object SENSITIVE = new Object() {
    public String toString() {
      return "<sensitive>";
    }
  };

  public static Object[] toSensitive(Object[] args) {
    return args == null ? null : toSensitive(args.length);
  }

  public static Object[] toSensitive(int n) {
    Object[] result = new Object[n];
    Arrays.fill(result, SENSITIVE);
    return result;
  }

  public static boolean isSensitiveArray(Object[] actual) {
    if (actual == null || actual.length == 0) {
      return false;
    }
    for (Object o : actual) {
      if (o != SENSITIVE) {
        return false;
      }
    }
    return true;
  }
}
