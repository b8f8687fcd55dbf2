package com.calvolia.wireless.sms;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Keeps every callback for the test to take, in order. */
public class RecordingReceiver implements IReceiver {
	public final BlockingQueue<Message> received = new LinkedBlockingQueue<Message>();
	public final BlockingQueue<Command> reports = new LinkedBlockingQueue<Command>();
	public final BlockingQueue<Object[]> sent = new LinkedBlockingQueue<Object[]>();
	public final BlockingQueue<Object[]> errors = new LinkedBlockingQueue<Object[]>();

	public void OnReceiveMessage(Message msg) {
		received.add(msg);
	}

	public void OnStateReportReceived(Command msg) {
		reports.add(msg);
	}

	public void OnCommandResp() {
	}

	public void OnError(Command msg, Exception ex) {
		// Link notices (no command) are not what the tests look for.
		if (msg != null)
			errors.add(new Object[] { msg, ex });
	}

	public void OnAsyncSend(String sdbh, Command msg) {
		sent.add(new Object[] { sdbh, msg });
	}

	public static <T> T next(BlockingQueue<T> q, int seconds) throws InterruptedException {
		T t = q.poll(seconds, TimeUnit.SECONDS);
		assertTrue("no callback within " + seconds + " s", t != null);
		return t;
	}

	public static void await(BooleanSupplier condition, int seconds) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean()) {
			assertTrue("condition not met within " + seconds + " s", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}
}
