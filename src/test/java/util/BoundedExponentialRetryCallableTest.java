/*
 * Drives the retry wrapper with a Sleeper that only records the waits asked for, so tests run
 * without delay and can assert the exact schedule: with 100, 300, 4 the waits start at 100 ms,
 * double, are capped at 300, over at most four attempts.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class BoundedExponentialRetryCallableTest {
	private final List<Long> sleeps = new ArrayList<Long>();
	private final Sleeper recorder = new Sleeper() {
		public void sleep(long waitTimeMS) {
			sleeps.add(waitTimeMS);
		}

		public void sleepQuietly(long waitTimeMS) {
			sleeps.add(waitTimeMS);
		}
	};

	private BoundedExponentialRetryCallable<String> failing(final int failures) {
		return new BoundedExponentialRetryCallable<String>(100, 300, 4, recorder) {
			int calls;

			@Override
			public String retriableCall() throws Exception {
				if (++calls <= failures) {
					throw new IllegalStateException("failure " + calls);
				}
				return "done after " + calls;
			}
		};
	}

	@Test
	public void succeedsAfterFailuresWithGrowingSleeps() throws Exception {
		assertEquals("done after 3", failing(2).call());
		assertEquals(Arrays.asList(100L, 200L), sleeps);
	}

	@Test
	public void givesUpAfterTheBoundWithTheLastFailure() throws Exception {
		try {
			failing(10).call();
			fail();
		} catch (IllegalStateException e) {
			assertEquals("failure 4", e.getMessage());
		}
		// Four attempts leave three waits; 200 doubled is 400, held to 300.
		assertEquals(Arrays.asList(100L, 200L, 300L), sleeps);
	}
}
