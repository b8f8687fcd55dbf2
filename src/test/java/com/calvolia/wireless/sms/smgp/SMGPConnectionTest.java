/*
 * Runs SMGPConnection against an in-process SmgpGateway. The tests cover login and its refusals, a
 * submit to two numbers with its status report, MO delivery and active-test answers, logging in
 * again after a drop or after silence, stop, and a rejected submit. Callbacks land in
 * RecordingReceiver queues that next polls with a timeout in seconds. await polls gateway-side
 * state until it holds.
 */
package com.calvolia.wireless.sms.smgp;

import static com.calvolia.wireless.sms.RecordingReceiver.assertSilenceIsNoticedAndLoggedInAgain;
import static com.calvolia.wireless.sms.RecordingReceiver.assertUnansweredLoginFails;
import static com.calvolia.wireless.sms.RecordingReceiver.await;
import static com.calvolia.wireless.sms.RecordingReceiver.next;
import static org.junit.Assert.*;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.calvolia.wireless.sms.RecordingReceiver;
import com.calvolia.wireless.sms.exception.InvalidUsernamePasswordException;
import com.calvolia.wireless.sms.exception.SMSException;
import com.calvolia.wireless.sms.smgp.Command.SMGPConnectCommand;
import com.calvolia.wireless.sms.smgp.Command.SMGPDeliverCommand;
import com.calvolia.wireless.sms.util.TypeConvert;

import gateway.SmgpGateway;

public class SMGPConnectionTest {
	private SmgpGateway smgw;
	private SMGPConnection conn;
	private final RecordingReceiver receiver = new RecordingReceiver();

	@Before
	public void setUp() throws Exception {
		smgw = new SmgpGateway("client01", "secret");
		conn = new SMGPConnection("client01", "secret", "127.0.0.1", smgw.getPort(), "10659");
		conn.setReceiver(receiver);
	}

	@After
	public void tearDown() throws Exception {
		conn.stop();
		smgw.close();
	}

	static SMGPMessage message(int needReport, String text, String... dests) throws Exception {
		return new SMGPMessage(6, needReport, 1, "TEST", "00", "0", "0", 15, null, null, "10659", "", dests, text.getBytes("GBK"), null);
	}

	@Test
	public void logsInAndRejectsBadCredentials() throws Exception {
		// Login must still succeed with the gateway's activeTestFirst flag set.
		smgw.activeTestFirst = true;
		conn.start();
		assertTrue(conn.isAbleToSend());
		try {
			new SMGPConnection("client01", "guess", "127.0.0.1", smgw.getPort()).start();
			fail("a wrong password must not log in");
		} catch (InvalidUsernamePasswordException expected) {
		}
		try {
			new SMGPConnection("", "secret", "127.0.0.1", smgw.getPort()).start();
			fail("an empty client id must be refused");
		} catch (IllegalArgumentException expected) {
		}
		// There are two links: this connection and the wrong-password attempt. The empty client id
		// is refused before any link opens.
		assertEquals(2, smgw.links.size());

		assertUnansweredLoginFails(smgw, new SMGPConnection("client01", "secret", "127.0.0.1", smgw.getPort()));

		SMGPConnectCommand first = new SMGPConnectCommand(conn.getConfig());
		// Building a second command from another config must not change what the first one
		// serializes.
		new SMGPConnectCommand(SMGPConnection.getSMSServerConfig("client02", "other", "127.0.0.1", 1, ""));
		// Bytes 12 to 20 are the 8-byte client id that follows the 12-byte header (length, request
		// id and sequence, 4 bytes each).
		assertEquals("client01", new String(first.getBytes(), 12, 8));
	}

	@Test
	public void submitsToTwoNumbersAndGetsTheStatusReport() throws Exception {
		conn.start();
		conn.asyncSend(message(1, "你好", "13300133000", "18900189000"));
		Object[] sent = next(receiver.sent, 5);
		SmgpGateway.Submit submit = smgw.submits.get(0);
		// OnAsyncSend reports the gateway's msgId as hex.
		assertEquals(TypeConvert.byteArrayToHexString(submit.msgId), sent[0]);
		assertArrayEquals(new String[] { "13300133000", "18900189000" }, submit.dests);
		assertEquals("你好", new String(submit.content, "GBK"));

		SMGPStateReport report = ((SMGPDeliverCommand) next(receiver.reports, 5)).getReport();
		assertEquals(sent[0], report.getMsgId());
		assertEquals("DELIVRD", report.getStat());
		// A single deliver response shows the report was acknowledged exactly once.
		await(() -> smgw.deliverResps.size() == 1, 5);
	}

	@Test
	public void receivesAnMoMessageAndAnswersActiveTest() throws Exception {
		conn.start();
		int activeSeq = smgw.activeTest();
		// The connection must answer the gateway's active test with the same sequence.
		await(() -> smgw.activeResps.contains(activeSeq), 5);
		smgw.deliverMo("13300133000", "10659", 15, "查询".getBytes("GBK"));
		SMGPMessage mo = (SMGPMessage) next(receiver.received, 5);
		assertEquals("13300133000", mo.getSrcTermID());
		assertEquals("查询", new String(mo.getMsg_Content(), "GBK"));
		await(() -> smgw.deliverResps.size() == 1, 5);
	}

	@Test
	public void logsInAgainAfterTheLinkDrops() throws Exception {
		conn.start();
		smgw.link().drop();
		// Waits up to 20 s for the second login and for the connection to accept sends again.
		await(() -> smgw.logins.get() == 2 && conn.isAbleToSend(), 20);
		conn.asyncSend(message(0, "again", "13300133000"));
		next(receiver.sent, 5);

		assertSilenceIsNoticedAndLoggedInAgain(smgw, conn);
	}

	@Test
	public void stopClosesTheLinkAndRefusesSends() throws Exception {
		conn.start();
		conn.stop();
		assertTrue(smgw.link().closed.await(5, TimeUnit.SECONDS));
		try {
			conn.send(message(0, "late", "13300133000"));
			fail("send after stop must throw");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void aRejectedSubmitIsReportedWithItsStatus() throws Exception {
		smgw.submitStatus = 1;
		// With retries off, submit status 1 must surface once through OnError as an SMSException
		// carrying that code, and OnAsyncSend must not fire.
		conn.setRetryCount(0);
		conn.start();
		conn.asyncSend(message(0, "busy", "13300133000"));
		Object[] error = next(receiver.errors, 25);
		assertEquals(1, ((SMSException) error[1]).getCode());
		assertTrue(receiver.sent.isEmpty());
	}
}
