package util;

import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

/**
 * Calls retriableCall until it returns, sleeping after each failure for an interval that starts
 * at minSleepTimeMs and doubles up to maxSleepTimeMs; after maxRetries failed tries it throws the
 * last failure.
 */
public abstract class BoundedExponentialRetryCallable<T> implements Callable<T> {
	private static final Logger logger = Logger.getLogger(BoundedExponentialRetryCallable.class);

	private final long minSleepTimeMs;
	private final long maxSleepTimeMs;
	private final int maxRetries;
	private final Sleeper sleeper;

	public BoundedExponentialRetryCallable() {
		// With the defaults: sleeps of 100, 200, 400 and 800 ms, then the fifth failure is thrown.
		this(100, 2000, 5, new ThreadSleeper());
	}

	public BoundedExponentialRetryCallable(long minSleepTimeMs, long maxSleepTimeMs, int maxRetries, Sleeper sleeper) {
		this.minSleepTimeMs = minSleepTimeMs;
		this.maxSleepTimeMs = maxSleepTimeMs;
		this.maxRetries = maxRetries;
		this.sleeper = sleeper;
	}

	public abstract T retriableCall() throws Exception;

	@Override
	public T call() throws Exception {
		long sleepTimeMs = minSleepTimeMs;
		for (int attempt = 1;; attempt++) {
			try {
				return retriableCall();
			} catch (Exception e) {
				// maxRetries counts tries, not retries: 0 or 1 means a single try. Only Exceptions
				// are retried; an Error passes straight out.
				if (attempt >= maxRetries) {
					throw e;
				}
				logger.info("Try " + attempt + " of " + maxRetries + " failed, retrying in " + sleepTimeMs + " ms: "
						+ e.getMessage());
				sleeper.sleep(sleepTimeMs);
				// Capped doubling: min 500 and max 2000 give 500, 1000, 2000, 2000.
				sleepTimeMs = Math.min(sleepTimeMs * 2, maxSleepTimeMs);
			}
		}
	}
}
