/*
 * Runs ESMSConnection against an in-process EsmsGateway with one account and base number 10660,
 * recording callbacks in RecordingReceiver. The tests cover login and its rejections, login
 * command encoding, submit with status report, MO delivery with active test, reconnection after a
 * dropped or silent link, and stop, with tearDown stopping the connection before closing the
 * gateway.
 */
package com.calvolia.wireless.sms.esms;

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
import com.calvolia.wireless.sms.esms.command.ESMSDeliverCommand;
import com.calvolia.wireless.sms.esms.command.ESMSLoginCommand;
import com.calvolia.wireless.sms.exception.InvalidUsernamePasswordException;

import gateway.EsmsGateway;

public class ESMSConnectionTest {
	private EsmsGateway gw;
	private ESMSConnection conn;
	private final RecordingReceiver receiver = new RecordingReceiver();

	@Before
	public void setUp() throws Exception {
		gw = new EsmsGateway("esmsuser", "secret");
		conn = new ESMSConnection("esmsuser", "secret", "127.0.0.1", gw.getPort(), "10660");
		conn.setReceiver(receiver);
	}

	@After
	public void tearDown() throws Exception {
		conn.stop();
		gw.close();
	}

	static ESMSMessage message(int needReport, String text, String... dests) throws Exception {
		// needReport 1 asks for a status report; the text is GB2312-encoded and the second
		// argument is null.
		return new ESMSMessage(needReport, null, "10660", dests, text.getBytes("GB2312"));
	}

	@Test
	public void logsInAndRejectsBadCredentials() throws Exception {
		gw.activeTestFirst = true;
		conn.start();
		assertTrue(conn.isAbleToSend());
		try {
			new ESMSConnection("esmsuser", "guess", "127.0.0.1", gw.getPort()).start();
			fail("a wrong password must not log in");
		} catch (InvalidUsernamePasswordException expected) {
		}
		try {
			new ESMSConnection("", "secret", "127.0.0.1", gw.getPort()).start();
			fail("an empty user name must be refused");
		} catch (IllegalArgumentException expected) {
		}
		// Two links: the accepted login and the wrong password; the empty user name is refused
		// before connecting.
		assertEquals(2, gw.links.size());

		assertUnansweredLoginFails(gw, new ESMSConnection("esmsuser", "secret", "127.0.0.1", gw.getPort()));

		// A login command built later for another account must leave the first one's bytes alone:
		// the 8 bytes after the 12-byte header still read esmsuser.
		ESMSLoginCommand first = new ESMSLoginCommand(conn.getConfig());
		new ESMSLoginCommand(new ESMSConnection("other", "guess", "127.0.0.1", 1).getConfig());
		assertEquals("esmsuser", new String(first.getBytes(), 12, 8));
	}

	@Test
	public void submitsToTwoNumbersAndGetsTheStatusReport() throws Exception {
		conn.start();
		conn.asyncSend(message(1, "你好", "13500135000", "13600136000"));
		Object[] sent = next(receiver.sent, 5);
		EsmsGateway.Submit submit = gw.submits.get(0);
		// The id given to OnAsyncSend must equal the gateway's msgId directly, and the report must
		// carry that same id.
		assertEquals(submit.msgId, sent[0]);
		assertArrayEquals(new String[] { "13500135000", "13600136000" }, submit.dests);
		assertEquals("你好", submit.content);

		ESMSStateReport report = ((ESMSDeliverCommand) next(receiver.reports, 5)).getReport();
		assertEquals(sent[0], report.getMsgId());
		// ESMS reports delivery as DELIVERED, and the connection must answer the deliver once.
		assertEquals("DELIVERED", report.getStat());
		await(() -> gw.deliverResps.size() == 1, 5);
	}

	@Test
	public void receivesAnMoMessageAndAnswersActiveTest() throws Exception {
		conn.start();
		// An active test must be answered with its sequence number, then an MO message handed to
		// OnReceiveMessage and acknowledged once.
		int activeSeq = gw.activeTest();
		await(() -> gw.activeResps.contains(activeSeq), 5);
		gw.deliverMo("13500135000", "10660", "查询");
		ESMSMessage mo = (ESMSMessage) next(receiver.received, 5);
		assertEquals("13500135000", mo.getSrcTermID());
		assertEquals("查询", new String(mo.getMsg_Content(), "GB2312"));
		await(() -> gw.deliverResps.size() == 1, 5);
	}

	@Test
	public void logsInAgainAfterTheLinkDrops() throws Exception {
		conn.start();
		// A dropped link and then a silent gateway must each end in a new login.
		gw.link().drop();
		await(() -> gw.logins.get() == 2 && conn.isAbleToSend(), 20);
		conn.asyncSend(message(0, "again", "13500135000"));
		next(receiver.sent, 5);

		assertSilenceIsNoticedAndLoggedInAgain(gw, conn);
	}

	@Test
	public void stopClosesTheLinkAndRefusesSends() throws Exception {
		conn.start();
		conn.stop();
		// stop must close the link, and send afterwards throws IllegalArgumentException.
		assertTrue(gw.link().closed.await(5, TimeUnit.SECONDS));
		try {
			conn.send(message(0, "late", "13500135000"));
			fail("send after stop must throw");
		} catch (IllegalArgumentException expected) {
		}
	}
}
