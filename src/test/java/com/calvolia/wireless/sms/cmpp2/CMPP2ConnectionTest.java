/*
 * Runs CMPP2Connection end to end against an in-process Ismg gateway for version 0x20 with one
 * account, recording every callback in RecordingReceiver. The tests cover login and its
 * rejections, submit with status report, mobile-originated delivery and active test, reconnection
 * after a dropped or silent link, moving to another gateway, stop, queue thresholds, retries and
 * the default limits. Each test gets a fresh gateway and connection, and tearDown stops the
 * connection before closing the gateway.
 */
package com.calvolia.wireless.sms.cmpp2;

import static com.calvolia.wireless.sms.RecordingReceiver.assertSilenceIsNoticedAndLoggedInAgain;
import static com.calvolia.wireless.sms.RecordingReceiver.assertUnansweredLoginFails;
import static com.calvolia.wireless.sms.RecordingReceiver.await;
import static com.calvolia.wireless.sms.RecordingReceiver.next;
import static org.junit.Assert.*;

import java.math.BigInteger;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.calvolia.wireless.sms.Command;
import com.calvolia.wireless.sms.RecordingReceiver;
import com.calvolia.wireless.sms.SMSServerConfig;
import com.calvolia.wireless.sms.cmpp2.Command.Cmpp2ConnectCommand;
import com.calvolia.wireless.sms.cmpp2.Command.Cmpp2DeliverCommand;
import com.calvolia.wireless.sms.exception.InvalidUsernamePasswordException;
import com.calvolia.wireless.sms.exception.OutOfQueueException;
import com.calvolia.wireless.sms.exception.SMSException;

import gateway.Ismg;

public class CMPP2ConnectionTest {
	private Ismg ismg;
	private CMPP2Connection conn;
	private final RecordingReceiver receiver = new RecordingReceiver();

	@Before
	public void setUp() throws Exception {
		ismg = new Ismg(0x20, "901234", "secret");
		conn = new CMPP2Connection("901234", "secret", "127.0.0.1", ismg.getPort(), "10658");
		conn.setReceiver(receiver);
	}

	@After
	public void tearDown() throws Exception {
		conn.stop();
		ismg.close();
	}

	/**
	 * Text is GBK-encoded and sent to every number in dests; registeredDelivery 1 asks for a
	 * status report.
	 */
	static CMPP2Message message(int registeredDelivery, String text, String... dests) throws Exception {
		return new CMPP2Message(1, 1, registeredDelivery, 0, "TEST", 0, "", 0, 0, 15, "901234", "01", "0", null, null,
				"10658", dests, text.getBytes("GBK"));
	}

	@Test
	public void logsInAndRejectsBadCredentials() throws Exception {
		conn.start();
		assertTrue(conn.isAbleToSend());
		assertEquals(1, ismg.logins.get());

		CMPP2Connection wrong = new CMPP2Connection("901234", "guess", "127.0.0.1", ismg.getPort());
		try {
			wrong.start();
			fail("a wrong password must not log in");
		} catch (InvalidUsernamePasswordException expected) {
		}
		assertFalse(wrong.isAbleToSend());

		try {
			// An empty spId is refused before any link opens, so the gateway still counts only the
			// good and the wrong-password links.
			new CMPP2Connection("", "secret", "127.0.0.1", ismg.getPort()).start();
			fail("an empty spId must be refused");
		} catch (IllegalArgumentException expected) {
		}
		assertEquals(2, ismg.links.size());

		assertUnansweredLoginFails(ismg, new CMPP2Connection("901234", "secret", "127.0.0.1", ismg.getPort()));

		// A connect command built later for another account must not change the first one's bytes:
		// the 6 bytes after the 12-byte header still hold 901234.
		Cmpp2ConnectCommand first = new Cmpp2ConnectCommand(conn.getConfig());
		new Cmpp2ConnectCommand(CMPP2Connection.getSMSServerConfig("905678", "other", "127.0.0.1", 1, ""));
		assertEquals("901234", new String(first.getBytes(), 12, 6));
	}

	@Test
	public void submitsToTwoNumbersAndGetsTheStatusReport() throws Exception {
		conn.start();
		conn.asyncSend(message(1, "你好，世界", "13800138000", "13900139000"));
		Object[] sent = next(receiver.sent, 5);
		Ismg.Submit submit = ismg.submits.get(0);
		assertEquals(submit.msgId.toString(), sent[0]);
		// The id passed to OnAsyncSend must be the gateway's 64-bit msgId as a decimal string,
		// with the top bit set.
		assertTrue(submit.msgId.testBit(63));
		assertArrayEquals(new String[] { "13800138000", "13900139000" }, submit.dests);
		assertEquals("你好，世界", new String(submit.content, "GBK"));

		// The report for the first destination must carry the submitted msgId and DELIVRD, and the
		// connection must answer the deliver exactly once.
		CMPP2StateReport report = ((Cmpp2DeliverCommand) next(receiver.reports, 5)).getReport();
		assertEquals(submit.msgId, report.getMsgId());
		assertEquals("DELIVRD", report.getStat());
		assertEquals("13800138000", report.getDest_terminal_Id());
		await(() -> ismg.deliverResps.size() == 1, 5);
	}

	@Test
	public void receivesAnMoMessageAndAnswersActiveTest() throws Exception {
		// With activeTestFirst set the connection must still start; then an active test must get a
		// reply carrying its sequence number.
		ismg.activeTestFirst = true;
		conn.start();
		assertTrue(conn.isAbleToSend());
		int activeSeq = ismg.activeTest();
		await(() -> ismg.activeResps.contains(activeSeq), 5);
		ismg.deliverMo("13800138000", "10658", 15, "查询余额".getBytes("GBK"));
		CMPP2Message mo = (CMPP2Message) next(receiver.received, 5);
		assertEquals("13800138000", mo.getSrc_Terminal_Id());
		assertEquals("查询余额", new String(mo.getMsg_Content(), "GBK"));
		assertEquals("10658", mo.getBaseNum());
		await(() -> ismg.deliverResps.size() == 1, 5);
	}

	@Test
	public void logsInAgainAfterTheLinkDrops() throws Exception {
		conn.start();
		// After the gateway drops the link, the connection must log in a second time on its own
		// within 20 s and send again, then notice a silent gateway the same way.
		ismg.link().drop();
		await(() -> ismg.logins.get() == 2 && conn.isAbleToSend(), 20);
		conn.asyncSend(message(0, "again", "13800138000"));
		next(receiver.sent, 5);

		assertSilenceIsNoticedAndLoggedInAgain(ismg, conn);
	}

	@Test
	public void reSetConfigMovesToAnotherGateway() throws Exception {
		conn.start();
		try (Ismg other = new Ismg(0x20, "901234", "other")) {
			SMSServerConfig config = CMPP2Connection.getSMSServerConfig("901234", "other", "127.0.0.1", other.getPort(), "10658");
			// reSetConfig must log in to the other gateway before returning, close the old link
			// and send later submits only to the new one.
			conn.reSetConfig(config);
			assertTrue(conn.isAbleToSend());
			assertEquals(1, other.logins.get());
			assertTrue(ismg.link().closed.await(5, TimeUnit.SECONDS));
			conn.asyncSend(message(0, "moved", "13800138000"));
			next(receiver.sent, 5);
			assertEquals(1, other.submits.size());
		}
	}

	@Test
	public void stopClosesTheLinkAndRefusesSends() throws Exception {
		conn.start();
		// After stop the link closes and send throws IllegalArgumentException instead of queueing.
		conn.stop();
		assertTrue(ismg.link().closed.await(5, TimeUnit.SECONDS));
		try {
			conn.send(message(0, "late", "13800138000"));
			fail("send after stop must throw");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void queueThresholdsWarnThenDiscard() throws Exception {
		// With warning size 1, abort size 2 and submits left unanswered, sends one and two return
		// null and the second reports OutOfQueueException; send three is refused with msgId zero
		// and another report, leaving 2 running.
		conn.getConfig().queuewarningsize = 1;
		conn.getConfig().queueabortsize = 2;
		ismg.answerSubmits = false;
		conn.start();
		assertNull(conn.send(message(0, "1", "13800138000")));
		assertNull(conn.send(message(0, "2", "13800138000")));
		assertTrue(next(receiver.errors, 1)[1] instanceof OutOfQueueException);
		assertEquals(BigInteger.ZERO, conn.send(message(0, "3", "13800138000")));
		assertTrue(next(receiver.errors, 1)[1] instanceof OutOfQueueException);
		assertEquals(2, conn.getRunningQueueSize());
	}

	@Test
	public void aRejectedSubmitIsRetriedThenReported() throws Exception {
		// Result 8 rejects every submit; with 2 retries the gateway sees 3 submits, then one error
		// with code 8 and no OnAsyncSend.
		ismg.submitResult = 8;
		conn.setRetryCount(2);
		conn.start();
		conn.asyncSend(message(0, "busy", "13800138000"));
		Object[] error = next(receiver.errors, 15);
		assertEquals(8, ((SMSException) error[1]).getCode());
		assertEquals(3, ismg.submits.size());
		assertTrue(receiver.sent.isEmpty());
	}

	@Test
	public void anUnansweredSubmitIsRetriedThenTimesOut() throws Exception {
		// With submits unanswered and 1 retry, 2 submits go out before a code -1 error and the
		// running queue empties.
		ismg.answerSubmits = false;
		conn.setRetryCount(1);
		conn.start();
		conn.asyncSend(message(0, "lost", "13800138000"));
		Object[] error = next(receiver.errors, 15);
		assertEquals(-1, ((SMSException) error[1]).getCode());
		assertEquals(2, ismg.submits.size());
		assertEquals(0, conn.getRunningQueueSize());
	}

	@Test
	public void smsPropertiesSetsTimeoutInSecondsAndLimits() {
		// Expected defaults: timeout 2000, slide limit 16, speed limit 200, warning size 50, abort
		// size 60.
		SMSServerConfig config = conn.getConfig();
		assertEquals(2000, config.timeout);
		assertEquals(16, config.slidelimit);
		assertEquals(200, config.speedlimit);
		assertEquals(50, config.queuewarningsize);
		assertEquals(60, config.queueabortsize);
	}
}
