package com.calvolia.wireless.sms;

import static org.junit.Assert.*;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import gateway.Gateway;

/** Keeps every callback for the test to take, in order. */
public class RecordingReceiver implements IReceiver {
	/**
	 * Blocking queues let the test wait for a callback with a timeout through next().
	 */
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
		// poll returns null on timeout; failing here names the wait instead of leaving a later
		// NullPointerException.
		assertTrue("no callback within " + seconds + " s", t != null);
		return t;
	}

	public static void await(BooleanSupplier condition, int seconds) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean()) {
			// The deadline is checked on every 50 ms pass, so the test fails instead of hanging.
			assertTrue("condition not met within " + seconds + " s", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	/** Starts conn against gw gone silent: the start must fail and close its link. */
	public static void assertUnansweredLoginFails(Gateway gw, SMSConnection conn) throws Exception {
		// Silenced before start, so the login request is never answered.
		gw.silent = true;
		try {
			conn.start();
			fail("a login left unanswered must not start");
		} catch (IOException expected) {
		}
		assertFalse(conn.isAbleToSend());
		// A failed start must also close the socket, not just leave the connection unable to send.
		assertTrue(gw.link().closed.await(5, TimeUnit.SECONDS));
	}

	/**
	 * Silences gw under the started conn and runs conn's link test once a second, as its timer does with activetime 1,
	 * until the dead link is noticed; then conn must log in again.
	 */
	public static void assertSilenceIsNoticedAndLoggedInAgain(Gateway gw, SMSConnection conn) throws InterruptedException {
		int logins = gw.logins.get();
		conn.getConfig().activetime = 1;
		gw.silent = true;
		for (int i = 0; conn.isAbleToSend(); i++) {
			// At most 10 link tests, about 10 s, before the dead link must be noticed.
			assertTrue("a silent gateway not noticed within 10 s", i < 10);
			conn.onActiveTimerTask();
			Thread.sleep(1000);
		}
		// Answering again lets the reconnect succeed; exactly one more login is expected.
		gw.silent = false;
		await(() -> gw.logins.get() == logins + 1 && conn.isAbleToSend(), 20);
	}
}
