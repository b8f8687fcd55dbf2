/*
 * Drives SGIPConnection against an in-process Smg gateway over loopback. After start, the
 * connection binds out to the gateway and also runs its own receiver server on listenPort. The
 * gateway calls back into that server with smg.callSp to push deliver and report commands. The
 * results land in the RecordingReceiver queues, which next reads with a timeout in seconds. The
 * tests cover binding, synchronous and asynchronous submit, MO and report delivery on both paths,
 * binding again after a drop, and stop.
 */
package com.calvolia.wireless.sms.sgip;

import static com.calvolia.wireless.sms.RecordingReceiver.await;
import static com.calvolia.wireless.sms.RecordingReceiver.next;
import static org.junit.Assert.*;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.calvolia.wireless.sms.RecordingReceiver;
import com.calvolia.wireless.sms.exception.InvalidUsernamePasswordException;
import com.calvolia.wireless.sms.sgip.Command.SGIPBindCommandResp;
import com.calvolia.wireless.sms.sgip.Command.SGIPReportCommand;
import com.calvolia.wireless.sms.sgip.Command.SGIPSubmitCommand;
import com.calvolia.wireless.sms.util.TypeConvert;

import gateway.Smg;

public class SGIPConnectionTest {
	private Smg smg;
	private SGIPConnection conn;
	private int listenPort;
	private final RecordingReceiver receiver = new RecordingReceiver();

	@Before
	public void setUp() throws Exception {
		smg = new Smg("spuser", "secret", 30200);
		// Binding port 0 takes a free loopback port; the socket is closed at once so the
		// connection's receiver server can bind that port.
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			listenPort = free.getLocalPort();
		}
		// The last argument is the receiver server's port; the five-argument form used below
		// leaves it out.
		conn = new SGIPConnection("spuser", "secret", "127.0.0.1", smg.getPort(), 12345, "10655", listenPort);
		conn.setReceiver(receiver);
	}

	@After
	public void tearDown() throws Exception {
		conn.stop();
		smg.close();
	}

	static SGIPMessage message(String text, String... users) throws Exception {
		return new SGIPMessage("10655", "000000000000000000000", users, "12345", "TEST", "1", "0", "0", 0, 2, 0, null,
				null, 1, 0, 0, 15, 0, text.getBytes("GBK"));
	}

	@Test
	public void bindsAndOpensTheReceiverServer() throws Exception {
		conn.start();
		assertTrue(conn.isAbleToSend());
		// callSp binds to the receiver server and returns one status per command; a single 0 means
		// the bind was accepted.
		assertEquals(Arrays.asList(0), smg.callSp(listenPort));
		try {
			new SGIPConnection("spuser", "guess", "127.0.0.1", smg.getPort(), 12345).start();
			fail("a wrong password must not bind");
		} catch (InvalidUsernamePasswordException expected) {
		}
		try {
			new SGIPConnection("spuser-with-a-long-name", "secret", "127.0.0.1", smg.getPort(), 12345).start();
			fail("a user name over 16 characters must be refused");
		} catch (IllegalArgumentException expected) {
		}
		MessageHeader header = new MessageHeader();
		header.sequenceId = new byte[12];
		// A bind response is a 20-byte SGIP header (4-byte length, 4-byte command id, 12-byte
		// sequence) plus a 9-byte body: 20 + 9 = 29.
		assertEquals(29, new SGIPBindCommandResp(new byte[9], header).getBytes().length);
	}

	@Test
	public void sendAndAsyncSendBothSubmit() throws Exception {
		conn.start();
		BigInteger seq = conn.send(message("你好", "13000130000"));
		Object[] sent = next(receiver.sent, 5);
		// send returns the 12 submitted sequence bytes read as a BigInteger, while OnAsyncSend
		// gets the same bytes as hex.
		assertEquals(new BigInteger(smg.submits.get(0).sequence), seq);
		assertEquals(TypeConvert.byteArrayToHexString(smg.submits.get(0).sequence), sent[0]);
		conn.asyncSend(message("再见", "13000130000", "13100131000"));
		Object[] async = next(receiver.sent, 5);
		Smg.Submit second = smg.submits.get(1);
		assertEquals(TypeConvert.byteArrayToHexString(second.sequence), async[0]);
		assertArrayEquals(new String[] { "13000130000", "13100131000" }, second.userNumbers);
		assertEquals("再见", new String(second.content, "GBK"));
		// Serializing a message and parsing it back keeps its fee type.
		assertEquals("1", new SGIPMessage(message("费", "13000130000").toBytes()).getFee_Type());
	}

	@Test
	public void receivesMoAndReportThroughTheReceiverServer() throws Exception {
		conn.start();
		conn.asyncSend(message("hi", "13000130000"));
		Object[] sent = next(receiver.sent, 5);
		Smg.Submit submit = smg.submits.get(0);
		// One status for the bind, then one each for the deliver and the report.
		assertEquals(Arrays.asList(0, 0, 0), smg.callSp(listenPort, smg.deliver("13000130000", "10655", 15, "查询".getBytes("GBK")),
				smg.report(submit, "13000130000", 2, 7)));

		SGIPMessage mo = (SGIPMessage) next(receiver.received, 5);
		assertEquals("13000130000", mo.getDest_Terminal_Id()[0]);
		assertEquals("查询", new String(mo.getMsg_Content(), "GBK"));
		assertEquals("10655", mo.getBaseNum());

		SGIPReportCommand report = (SGIPReportCommand) next(receiver.reports, 5);
		assertEquals(sent[0], report.getMsgId());
		assertEquals(2, report.getState());
		assertEquals(7, report.getErrorCode());
		assertEquals("13000130000", report.getUsernumber());

		// The same report now travels over the connection's own outbound link instead of the
		// receiver server.
		byte[] overTheLink = smg.report(submit, "13000130000", 0, 0);
		smg.link().send(overTheLink);
		assertEquals(sent[0], ((SGIPReportCommand) next(receiver.reports, 5)).getMsgId());
		// The answer must echo bytes 8 to 20 of the report, which are its 12-byte sequence after
		// the length and command id.
		await(() -> smg.reportResps.contains(Arrays.toString(Arrays.copyOfRange(overTheLink, 8, 20))), 5);
	}

	@Test
	public void bindsAgainOnTheNextSendAfterTheLinkDrops() throws Exception {
		conn.start();
		smg.link().drop();
		// Gives the connection time to see the dropped link before sending.
		Thread.sleep(200);
		conn.send(message("again", "13000130000"));
		assertTrue(next(receiver.sent, 10)[1] instanceof SGIPSubmitCommand);
		// A second login shows that send bound again instead of failing.
		assertEquals(2, smg.logins.get());
	}

	@Test
	public void stopRefusesSendsAndFreesTheReceiverPort() throws Exception {
		conn.start();
		conn.stop();
		try {
			conn.send(message("late", "13000130000"));
			fail("send after stop must throw");
		} catch (IllegalArgumentException expected) {
		}
		// This would throw BindException if stop had left the receiver server listening.
		new ServerSocket(listenPort).close();
	}
}
