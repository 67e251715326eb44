package com.oracle.jvmd.repackaged.instrumentor.instrumentation;

/*
 * Stand-in for the instrumentation engine that was bundled with the agent (see README, "Stand-ins").
 */
/** Per-invocation data of one woven join point, handed to the support class. */
public class LocalHolder {
  public JoinPoint jp;
  public MonitorLocalHolder[] monitorHolder;
  public int monitorIndex;
  public Object[] args;
  public Object ret;
  public Throwable th;
}
