/*
 * Runs CMPP3Connection against an in-process Ismg for version 0x30, repeating the CMPP 2.0 checks
 * and adding the report's SMSC sequence and a CMPP3Message round trip through toBytes. Each test
 * uses a fresh gateway and connection with callbacks in RecordingReceiver, and tearDown stops the
 * connection before closing the gateway.
 */
package com.calvolia.wireless.sms.cmpp3;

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
import com.calvolia.wireless.sms.cmpp3.Command.Cmpp3DeliverCommand;
import com.calvolia.wireless.sms.exception.InvalidUsernamePasswordException;

import gateway.Ismg;

public class CMPP3ConnectionTest {
	private Ismg ismg;
	private CMPP3Connection conn;
	private final RecordingReceiver receiver = new RecordingReceiver();

	@Before
	public void setUp() throws Exception {
		ismg = new Ismg(0x30, "901234", "secret");
		conn = new CMPP3Connection("901234", "secret", "127.0.0.1", ismg.getPort(), "10658");
		conn.setReceiver(receiver);
	}

	@After
	public void tearDown() throws Exception {
		conn.stop();
		ismg.close();
	}

	/**
	 * Same fields as the CMPP 2.0 helper plus a trailing empty LinkID.
	 */
	static CMPP3Message message(int registeredDelivery, String text, String... dests) throws Exception {
		return new CMPP3Message(1, 1, registeredDelivery, 0, "TEST", 0, "", 0, 0, 15, "901234", "01", "0", null, null,
				"10658", dests, text.getBytes("GBK"), "");
	}

	@Test
	public void logsInAndRejectsBadCredentials() throws Exception {
		// With activeTestFirst set, login must still succeed and exactly one active test reply be
		// seen.
		ismg.activeTestFirst = true;
		conn.start();
		assertTrue(conn.isAbleToSend());
		await(() -> ismg.activeResps.size() == 1, 5);
		// A rejected CMPP 3.0 login must raise InvalidUsernamePasswordException.
		CMPP3Connection wrong = new CMPP3Connection("901234", "guess", "127.0.0.1", ismg.getPort());
		try {
			wrong.start();
			fail("a rejected login (4-byte status) must not read as success");
		} catch (InvalidUsernamePasswordException expected) {
		}
		try {
			new CMPP3Connection("", "secret", "127.0.0.1", ismg.getPort()).start();
			fail("an empty spId must be refused");
		} catch (IllegalArgumentException expected) {
		}
		// Two links: the good login and the rejected one; the empty spId never connects.
		assertEquals(2, ismg.links.size());

		assertUnansweredLoginFails(ismg, new CMPP3Connection("901234", "secret", "127.0.0.1", ismg.getPort()));
	}

	@Test
	public void submitsToTwoNumbersAndGetsTheStatusReport() throws Exception {
		conn.start();
		conn.asyncSend(message(1, "你好", "13800138000", "13900139000"));
		Object[] sent = next(receiver.sent, 5);
		Ismg.Submit submit = ismg.submits.get(0);
		assertEquals(submit.msgId.toString(), sent[0]);
		assertArrayEquals(new String[] { "13800138000", "13900139000" }, submit.dests);
		assertEquals("你好", new String(submit.content, "GBK"));

		CMPP3StateReport report = ((Cmpp3DeliverCommand) next(receiver.reports, 5)).getReport();
		assertEquals(submit.msgId, report.getMsgId());
		assertEquals("DELIVRD", report.getStat());
		assertEquals("13800138000", report.getDest_terminal_Id());
		// The report must echo the SMSC sequence the gateway gave this submit.
		assertEquals(submit.smscSequence, report.getSmsc_sequence());

		// Serialises a message with LinkID LINK01 and parses the bytes back; the content must
		// survive and the LinkID is compared after trim.
		CMPP3Message parsed = new CMPP3Message(new CMPP3Message(1, 1, 0, 0, "TEST", 0, "", 0, 0, 15, "901234", "01", "0",
				null, null, "10658", new String[] { "13800138000" }, "你好".getBytes("GBK"), "LINK01").toBytes());
		assertEquals("你好", new String(parsed.getMsg_Content(), "GBK"));
		assertEquals("LINK01", parsed.getLinkid().trim());
	}

	@Test
	public void receivesAnMoMessage() throws Exception {
		conn.start();
		// The MO delivery must reach OnReceiveMessage with source number, GBK text and base number
		// 10658 intact.
		ismg.deliverMo("13800138000", "10658", 15, "查询".getBytes("GBK"));
		CMPP3Message mo = (CMPP3Message) next(receiver.received, 5);
		assertEquals("13800138000", mo.getSrc_Terminal_Id());
		assertEquals("查询", new String(mo.getMsg_Content(), "GBK"));
		assertEquals("10658", mo.getBaseNum());
	}

	@Test
	public void logsInAgainAfterTheLinkDrops() throws Exception {
		conn.start();
		// A dropped link and then a silent gateway must each end in one more login and a working
		// connection.
		ismg.link().drop();
		await(() -> ismg.logins.get() == 2 && conn.isAbleToSend(), 20);
		conn.asyncSend(message(0, "again", "13800138000"));
		next(receiver.sent, 5);

		assertSilenceIsNoticedAndLoggedInAgain(ismg, conn);
	}

	@Test
	public void reSetConfigMovesToAnotherGateway() throws Exception {
		conn.start();
		try (Ismg other = new Ismg(0x30, "901234", "other")) {
			// Moving to another gateway logs in there once, closes the old link and routes later
			// submits to the new gateway.
			conn.reSetConfig(CMPP3Connection.getSMSServerConfig("901234", "other", "127.0.0.1", other.getPort(), "10658"));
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
		// stop closes the link, and send afterwards throws IllegalArgumentException.
		conn.stop();
		assertTrue(ismg.link().closed.await(5, TimeUnit.SECONDS));
		try {
			conn.send(message(0, "late", "13800138000"));
			fail("send after stop must throw");
		} catch (IllegalArgumentException expected) {
		}
	}
}
