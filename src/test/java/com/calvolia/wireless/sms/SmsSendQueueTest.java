/*
 * Exercises SmsSendQueue's take-side controls through one taker thread: a paused queue holds
 * elements until resume, a slide limit blocks takes until addAvailable frees a slot, and a speed
 * limit defers takes beyond the per-second quota. assertBlocked counts a take still pending after
 * 300 ms as blocked.
 */
package com.calvolia.wireless.sms;

import static org.junit.Assert.*;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.After;
import org.junit.Test;

public class SmsSendQueueTest {
	private final SmsSendQueue<String> queue = new SmsSendQueue<String>();
	private final ExecutorService taker = Executors.newSingleThreadExecutor();

	@After
	public void tearDown() {
		taker.shutdownNow();
		queue.shutdown();
	}

	private Future<String> take() {
		return taker.submit(() -> queue.take());
	}

	private static void assertBlocked(Future<String> f) throws Exception {
		try {
			f.get(300, TimeUnit.MILLISECONDS);
			fail("take() should still wait");
		} catch (TimeoutException expected) {
		}
	}

	@Test
	public void pausedUntilResumed() throws Exception {
		// The queue starts paused here; a window of 10 rules out the slide limit as the reason
		// take waits.
		queue.setSlidelimit(10);
		queue.add("a");
		Future<String> f = take();
		assertBlocked(f);
		queue.resume();
		assertEquals("a", f.get(2, TimeUnit.SECONDS));
		queue.pause();
		queue.add("b");
		assertBlocked(take());
	}

	@Test
	public void slidingWindowIsReleasedByAddAvailable() throws Exception {
		queue.setSlidelimit(1);
		queue.resume();
		queue.add("a");
		queue.add("b");
		assertEquals("a", take().get(2, TimeUnit.SECONDS));
		Future<String> f = take();
		assertBlocked(f);
		queue.addAvailable();
		assertEquals("b", f.get(2, TimeUnit.SECONDS));
	}

	@Test
	public void speedLimitHoldsTheRestUntilTheNextSecond() throws Exception {
		// At 2 per second a and b pass at once and c waits for the next second, so the three take
		// at least 500 ms.
		queue.setSpeedlimit(2);
		queue.resume();
		for (String s : new String[] { "a", "b", "c" })
			queue.add(s);
		long t0 = System.nanoTime();
		assertEquals("a", take().get(2, TimeUnit.SECONDS));
		assertEquals("b", take().get(2, TimeUnit.SECONDS));
		assertEquals("c", take().get(3, TimeUnit.SECONDS));
		assertTrue(System.nanoTime() - t0 >= TimeUnit.MILLISECONDS.toNanos(500));
		assertEquals(0, queue.size());
	}

	@Test
	public void anotherQueueStartingLeavesThisQueuesSpeedTimer() throws Exception {
		// Each queue has its own speed timer; other's resume must not disturb this one, so b still
		// arrives within 3 s.
		SmsSendQueue<String> other = new SmsSendQueue<String>();
		queue.setSpeedlimit(1);
		other.setSpeedlimit(1);
		queue.resume();
		other.resume();
		queue.add("a");
		queue.add("b");
		other.add("x");
		assertEquals("a", take().get(2, TimeUnit.SECONDS));
		assertEquals("x", other.take());
		assertEquals("b", take().get(3, TimeUnit.SECONDS));
		other.shutdown();
	}
}
