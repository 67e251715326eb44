/*
 * Stand-in for WebLogic Server (see README, "Stand-ins"): only the classes, fields and methods
 * that the agent's RMI and WebLogic extractors read and its pointcuts name.
 */
package weblogic.management.runtime;

import weblogic.work.SelfTuningWorkManagerImpl;

/** The thread pool's view of one live execute thread. */
public class ExecuteThread {
  private final weblogic.work.ExecuteThread executeThread;

  public ExecuteThread(weblogic.work.ExecuteThread executeThread) {
    this.executeThread = executeThread;
  }

  public boolean isStuck() {
    return executeThread.isStuck();
  }

  public boolean isHogger() {
    return executeThread.isHogger();
  }

  private SelfTuningWorkManagerImpl workManager() {
    return executeThread.getWorkManager();
  }

  public String getApplicationName() {
    return workManager().getApplicationName();
  }

  public String getModuleName() {
    return workManager().getModuleName();
  }

  public String getWorkManagerName() {
    return workManager().getName();
  }

  public String getPartitionName() {
    return workManager().getPartitionName();
  }
}
