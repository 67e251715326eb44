package com.oracle.jvmd.repackaged.instrumentor.instrumentation.engine.base;

/*
 * Stand-in for the instrumentation engine that was bundled with the agent (see README, "Stand-ins").
 */
/** Advice kinds of a monitor specification. */
public interface InstrumentationEngineConstants {
  int BEFORE = 1;
  int AFTER = 2;
  int AROUND = 3;
}
