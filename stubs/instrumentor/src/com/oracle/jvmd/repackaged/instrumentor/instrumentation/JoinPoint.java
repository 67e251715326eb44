package com.oracle.jvmd.repackaged.instrumentor.instrumentation;

/*
 * Stand-in for the instrumentation engine that was bundled with the agent (see README, "Stand-ins").
 */
import java.util.Map;

/** Static description of a woven join point. */
public interface JoinPoint {
  String getClassName();
  String getMethodName();
  String getMethodDescriptor();
  int getLineNumber();
  String getCallerClassName();
  String getCallerMethodName();
  String getCallerMethodDescriptor();
  String getSourceFile();
  Map getPointcutHandlingInfoMap();
  boolean isStatic();
}
