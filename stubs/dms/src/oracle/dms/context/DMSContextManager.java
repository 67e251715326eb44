/*
 * Stand-in for the DMS context manager (see README, "Stand-ins"): keeps the execution context of
 * the request each thread runs.
 */
package oracle.dms.context;

import java.util.UUID;

public class DMSContextManager {
  private static final ThreadLocal<ExecutionContext> CURRENT = new ThreadLocal<ExecutionContext>();

  /**
   * Starts the thread's execution context: a child (RID 0:1) of the caller's root context when an
   * ECID came with the request, otherwise a new root context (RID 0) with a new ECID.
   */
  public static ExecutionContext startContext(String incomingEcid) {
    ExecutionContext context = incomingEcid == null || incomingEcid.isEmpty()
        ? new ExecutionContext(UUID.randomUUID().toString(), "0")
        : new ExecutionContext(incomingEcid, "0:1");
    CURRENT.set(context);
    return context;
  }

  public static ExecutionContext getContext() {
    return CURRENT.get();
  }

  public static void endContext() {
    CURRENT.remove();
  }
}
