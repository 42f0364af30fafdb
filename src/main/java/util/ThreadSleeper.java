package util;

/**
 * Sleeper backed by Thread.sleep.
 */
public class ThreadSleeper implements Sleeper
{
  @Override
  public void sleep(long waitTimeMS) throws InterruptedException
  {
    Thread.sleep(waitTimeMS);
  }

  @Override
  public void sleepQuietly(long waitTimeMS)
  {
    try
    {
      sleep(waitTimeMS);
    }
    catch (InterruptedException e)
    {
      // Return early, keeping the interrupt for the caller to see
      Thread.currentThread().interrupt();
    }
  }
}
