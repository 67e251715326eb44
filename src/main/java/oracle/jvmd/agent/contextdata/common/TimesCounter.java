package oracle.jvmd.agent.contextdata.common;

/**
 * Get a total time and call count for a single counter.
 */
public class TimesCounter {

  private long totalTime;
  private long count;
  private long startTime;
  /**
   * Depth of nested starts. Only the outermost start/end pair is timed, so nested time is not
   * counted twice.
   */
  private int nestingLevel;

  public TimesCounter() {
    totalTime = 0;
    count = 0;
    startTime = 0;
    nestingLevel = 0;
  }

  /**
   * Update the total duration and increment the count of this action.
   * @param actionTime  number of nano-seconds consumed by the action.
   */
  public void addActionTime(long actionTime) {
    count++;
    totalTime += actionTime;
  }

  /**
   * Handle the starting of an action.
   */
  public void actionStarted() {
    // Only the outermost nested action is timed.
    if (nestingLevel == 0)
      startTime = System.nanoTime();
    nestingLevel++;
  }

  /**
   * Handle completion of an action.
   */
  public void actionEnded() {
    // An end without a matching start is ignored, so the level never goes negative.
    if (nestingLevel > 0) {
      nestingLevel--;
      if (nestingLevel == 0) {
        addActionTime(System.nanoTime() - startTime);
        startTime = 0;
      }
    }
  }

  /**
   * Return the total time for this counter, including a running action.
   * @return Total time.
   */
  public long getTotalTime() {
    // A running action adds its elapsed time so far, and getCount counts it as one more.
    return nestingLevel > 0?  totalTime + System.nanoTime() - startTime : totalTime;
  }

  /**
   * Return the cumulative number, including a running action.
   * @return count
   */
  public long getCount() {
    return nestingLevel > 0?  count + 1 : count;
  }
}
