package oracle.jvmd.agent.contextdata.common;

import oracle.jvmd.agent.instrumentation.Configuration;

/**
 * Throttling of monitoring requests.
 */
public class Throttler {

  /**
   * Per-thread state. depth counts nested pointcuts, so the monitoring decision is made once at
   * the outermost pointcut and reused by the nested ones.
   */
  private static class MonitoringData {
    private boolean isMonitored = false;
    private int depth = 0;

    public boolean isMonitored() {
      return isMonitored;
    }
    public void setMonitored(boolean isMonitored) {
      this.isMonitored = isMonitored;
    }
    public int getDepth() {
      return depth;
    }
    public boolean isNew() {
      return getDepth() == 0;
    }
    public void incrementDepth() {
      depth++;
    }
    public void decrementDepth() {
      depth--;
    }

    @Override
    public String toString() {
      return "MonitoringData [isMonitored=" + isMonitored + ", depth=" + depth
          + "]";
    }
  }


  // Configurable period
  private volatile int throttlingPeriod = Configuration.getInstance().getInt("jvmd.instrumentationAgent.throttling.period");

  // Configurable count
  private volatile int throttlingCount = Configuration.getInstance().getInt("jvmd.instrumentationAgent.throttling.count");

  // Thread-local data
  private static ThreadLocal<MonitoringData> TLData = new ThreadLocal<MonitoringData>();

  // Some data we need to keep track of
  private volatile int currentCount = 0;
  /**
   * Start of the current period, aligned to a multiple of the period length; 0 means not yet set.
   */
  private volatile long throttlingPeriodStart = 0;
  /**
   * The period in milliseconds, e.g. a 60 second period gives 60000 ms. Follows setThrottlingPeriod.
   */
  private volatile long throttlingPeriodMillis = throttlingPeriod*1000;


  // Monitoring stats
  private volatile int countPointcutsMonitored = 0;
  private volatile int countPointcutsIgnored = 0;

  private volatile int countRequestsMonitored = 0;
  private volatile int countRequestsIgnored = 0;

  private static Throttler theInstance = new Throttler();

  /**
   * Get Throttler singleton instance.
   * @return the singleton instance.
   */
  public static Throttler getInstance() {
    return theInstance;
  }

  private MonitoringData getMonitoringData() {
    MonitoringData monitoringData = TLData.get();
    if (monitoringData == null) {
      // The period only advances when a thread starts a new outermost pointcut. currentCount is
      // therefore reset by the first request after a period ends, not at the boundary itself.
      setThrottlingPeriod();
      monitoringData = new MonitoringData();
      TLData.set(monitoringData);
    }

    return monitoringData;
  }

  /*
   * Throttling period is a constant number of seconds.
   * Given a time counter in milliseconds, we can truncate by the throttling period
   * to get the starting time for the period in which we are running.
   */
  private void setThrottlingPeriod() {
    // Example: with a 60000 ms period, a time of 125000 truncates to a start of 120000.
    long currentTimeMillis = System.currentTimeMillis();
    if (throttlingPeriodStart == 0) {
      // First time period.
      throttlingPeriodStart = (currentTimeMillis/throttlingPeriodMillis) * throttlingPeriodMillis;
    } else {
      // See if we're over the current period.
      if (currentTimeMillis >= throttlingPeriodStart + throttlingPeriodMillis) {
        // We're in a new period.
        throttlingPeriodStart = (currentTimeMillis/throttlingPeriodMillis) * throttlingPeriodMillis;
        // Reset the count for the period.
        currentCount = 0;
      }
    }
  }

  /*
   * There are three paths back here.
   * 1) This pointcut is part of a new request
   * 2) This pointcut is has been nested, but the outer one hasn't completed.
   * 3) This pointcut is beyond the count for the period. It was logged as 'ignored'.
   */
  /**
   * Signal that a pointcut is being executed for monitoring.
   * @return true if it is being monitored, false if it is not.
   */
  public boolean pointcutStarted() {
    MonitoringData monitoringData = getMonitoringData();

    // Only the outermost pointcut on a thread uses up one of the throttlingCount slots; nested
    // ones inherit its decision.
    if (monitoringData.isNew()) {
      // A new request: decide whether it is monitored.
      if (currentCount < throttlingCount) {
        // Monitor it
        currentCount++;
        monitoringData.setMonitored(true);
      } else {
        // Ignore it
        monitoringData.setMonitored(false);
      }

      logRequestMonitored(monitoringData.isMonitored());
    }

    // Increment the depth
    monitoringData.incrementDepth();

    return monitoringData.isMonitored();
  }

  /**
   * Signal that a pointcut is ended. This decrements the nesting level in case there
   * was a re-entrance.
   */
  public void pointcutEnded() {
    // No data is created here, so an end without a start is ignored. Once depth falls to 0, the
    // thread-local is removed and the next pointcut counts as a new request.
    MonitoringData monitoringData = TLData.get();
    if (monitoringData != null) {
      monitoringData.decrementDepth();
      if (monitoringData.getDepth() <= 0) {
        // Remove the thread-local data if top-level is reached and ended.
        TLData.remove();
      }
    }
  }

  /**
   * Return if this pointcut should be ignored (for throttling reasons).
   * @return true if this pointcut should be ignored.
   */
  public boolean isIgnored() {
    boolean answer = false;

    MonitoringData monitoringData = TLData.get();
    // With no data on this thread, i.e. outside any pointcut, nothing is ignored.
    if (monitoringData != null)
      if (!monitoringData.isMonitored())
        answer = true;

    return answer;
  }

  /**
   * Set the logging for pointcut monitoring.
   * @param isMonitored is the pointcut being monitored?
   */
  public void logPointcutMonitored(boolean isMonitored) {
    if (isMonitored)
      countPointcutsMonitored++;
    else
      countPointcutsIgnored++;
  }

  /**
    * Set the logging for request monitoring.
    * @param isMonitored is the request being monitored?
    */
  private void logRequestMonitored(boolean isMonitored) {
    if (isMonitored)
      countRequestsMonitored++;
    else
      countRequestsIgnored++;
  }

  /**
   * Reset the values we're using for log counting.
   */
  public void resetLoggingCounters() {
    countPointcutsIgnored = 0;
    countPointcutsMonitored = 0;
    countRequestsIgnored = 0;
    countRequestsMonitored = 0;
  }

  /**
   * Get throttling period.
   * @return throttling period in seconds.
   */
  public int getThrottlingPeriod() {
    return throttlingPeriod;
  }

  /**
   * Set throttling period.
   * @param throttlingPeriod
   */
  public void setThrottlingPeriod(int throttlingPeriod) {
    this.throttlingPeriod = throttlingPeriod;
    this.throttlingPeriodMillis = throttlingPeriod*1000L;
  }

  /**
   * Get throttling count.
   * @return the number of requests to monitor per period.
   */
  public int getThrottlingCount() {
    return throttlingCount;
  }

  /**
   * Set throttling count - the number of requests to select for monitoring per period.
   * @param throttlingCount
   */
  public void setThrottlingCount(int throttlingCount) {
    this.throttlingCount = throttlingCount;
  }

  /**
   * Get monitoring statistics for the monitoring log file.
   * @return statistics line.
   */
  public String getStatsLine() {
    String statsLine = String.format("Throttler statistics: Requests monitored: %d  Requests ignored: %d  Pointcuts monitored: %d  Pointcuts ignored: %d ", countRequestsMonitored, countRequestsIgnored, countPointcutsMonitored, countPointcutsIgnored);
    return statsLine;
  }

}
