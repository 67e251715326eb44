package com.oracle.jvmd.repackaged.instrumentor.instrumentation.engine.base;

import java.util.regex.Pattern;

/*
 * Stand-in for the instrumentation engine that was bundled with the agent (see README, "Stand-ins").
 */
/**
 * One monitor: its type (the action class name, or excludeFlowWithin), its advice, where it is
 * woven, and which classes it may be woven into.
 */
public class MonitorSpecificationBase {
  final String type;
  final int advice;
  final PointcutExpression pointcut;
  private final Pattern[] includes;
  private final Pattern[] excludes;

  public MonitorSpecificationBase(String type, int advice, PointcutExpression pointcut,
      boolean serverScoped, boolean componentScoped, String[] includes, String[] excludes) {
    this.type = type;
    this.advice = advice;
    this.pointcut = pointcut;
    this.includes = patterns(includes);
    this.excludes = patterns(excludes);
  }

  private static Pattern[] patterns(String[] names) {
    if (names == null) {
      return null;
    }
    Pattern[] result = new Pattern[names.length];
    for (int i = 0; i < names.length; i++) {
      result[i] = PointcutExpression.wildcard(names[i].trim());
    }
    return result;
  }

  /** Whether this monitor may be woven into the class of this dotted name. */
  boolean allows(String className) {
    if (includes != null && !matchesAny(includes, className)) {
      return false;
    }
    return excludes == null || !matchesAny(excludes, className);
  }

  private static boolean matchesAny(Pattern[] patterns, String className) {
    for (Pattern p : patterns) {
      if (p.matcher(className).matches()) {
        return true;
      }
    }
    return false;
  }
}
