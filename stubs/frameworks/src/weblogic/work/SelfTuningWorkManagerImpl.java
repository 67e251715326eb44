/*
 * Stand-in for WebLogic Server (see README, "Stand-ins"): only the classes, fields and methods
 * that the agent's RMI and WebLogic extractors read and its pointcuts name.
 */
package weblogic.work;

/** A work manager of an application module: it runs each piece of work on an execute thread. */
public class SelfTuningWorkManagerImpl {
  private final String applicationName;
  private final String moduleName;
  private final String wmName;
  private final String partitionName;

  public SelfTuningWorkManagerImpl(String applicationName, String moduleName, String wmName, String partitionName) {
    this.applicationName = applicationName;
    this.moduleName = moduleName;
    this.wmName = wmName;
    this.partitionName = partitionName;
  }

  public ExecuteThread schedule(Runnable work) {
    ExecuteThread thread = new ExecuteThread(this, work);
    thread.start();
    return thread;
  }

  public String getApplicationName() {
    return applicationName;
  }

  public String getModuleName() {
    return moduleName;
  }

  public String getName() {
    return wmName;
  }

  public String getPartitionName() {
    return partitionName;
  }
}
