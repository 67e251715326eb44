package oracle.jvmd.agent.jamagent.api;

import java.util.Map;

/**
 * API of the JVM Diagnostics Instrumentation Agent.
 */
public interface JvmdInstrumentationAgentJamagentApi {
  /**
   * Returns the current thread's operating system id
   * @return the current thread's operating system id
   */
  long getCurrentThreadOsId();
  /**
   * Maps an integer key to a counter value, read for the calling thread only.
   */
  Map<Integer, Long> getTimesAndResourcesCountersForCurrentThread();

}
