package util;

import com.google.inject.ImplementedBy;

/**
 * Component responsible for pausing execution of threads or processes.
 */
@ImplementedBy(ThreadSleeper.class)
public interface Sleeper
{
  /**
   * Pauses execution for the specified amount of time and can be interrupted.
   *
   * @param waitTimeMS Time to sleep in milliseconds
   *
   * @throws InterruptedException if the sleep was interrupted.
   */
  void sleep(long waitTimeMS) throws InterruptedException;

  /**
   * Pauses execution for the specified amount of time. Not useful for long sleeps
   * sense it blocks; an interrupt ends it early, without throwing, and stays set on the thread.
   *
   * @param waitTimeMS Time to sleep in milliseconds
   */
  void sleepQuietly(long waitTimeMS);
}
