/*
 * Stand-in for WebLogic Server (see README, "Stand-ins"): only the classes, fields and methods
 * that the agent's RMI and WebLogic extractors read and its pointcuts name.
 */
package weblogic.work;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** A thread that runs work for a work manager; the live ones are listed by the thread pool. */
public class ExecuteThread extends Thread {
  /** A thread is stuck when its work runs longer than this. */
  private static final long STUCK_THREAD_MAX_MILLIS = 600000;
  private static final Set<ExecuteThread> LIVE = ConcurrentHashMap.newKeySet();

  private final SelfTuningWorkManagerImpl workManager;
  private final Runnable work;
  private boolean stuckThread;
  private boolean isHogger;
  private volatile long workStart;

  ExecuteThread(SelfTuningWorkManagerImpl workManager, Runnable work) {
    super("[ACTIVE] ExecuteThread for '" + workManager.getName() + "'");
    this.workManager = workManager;
    this.work = work;
  }

  public void run() {
    LIVE.add(this);
    try {
      execute(work);
    } finally {
      LIVE.remove(this);
    }
  }

  void execute(Runnable work) {
    workStart = System.currentTimeMillis();
    work.run();
  }

  public boolean isStuck() {
    stuckThread = workStart > 0 && System.currentTimeMillis() - workStart > STUCK_THREAD_MAX_MILLIS;
    return stuckThread;
  }

  public boolean isHogger() {
    return isHogger;
  }

  public SelfTuningWorkManagerImpl getWorkManager() {
    return workManager;
  }

  public static Set<ExecuteThread> liveThreads() {
    return LIVE;
  }
}
