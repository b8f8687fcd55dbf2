/*
 * Tests USSDConnection against an in-process Ussdc. The cases are: bind, an SP-started session
 * that continues and ends, a mobile-started session that is answered and aborted, input checks,
 * and binding again after a drop, after heartbeat silence and after a failed reconnect. The
 * receiver set in setUp turns each callback into a [command, session] pair in callbacks and each
 * error into errors. next and await poll these with timeouts in seconds. activetime sets the
 * heartbeat interval in seconds.
 */
package com.calvolia.wireless.ussd;

import static com.calvolia.wireless.sms.RecordingReceiver.await;
import static com.calvolia.wireless.sms.RecordingReceiver.next;
import static org.junit.Assert.*;

import java.net.ConnectException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.calvolia.wireless.sms.exception.InvalidUsernamePasswordException;
import com.calvolia.wireless.ussd.command.UssdAbortCommand;
import com.calvolia.wireless.ussd.command.UssdBeginCommand;
import com.calvolia.wireless.ussd.command.UssdContinueCommand;

import gateway.Ussdc;

public class USSDConnectionTest {
	private Ussdc ussdc;
	private USSDConnection conn;
	private final BlockingQueue<Object[]> callbacks = new LinkedBlockingQueue<Object[]>();
	private final BlockingQueue<Exception> errors = new LinkedBlockingQueue<Exception>();

	@Before
	public void setUp() throws Exception {
		ussdc = new Ussdc("sp01", "secret");
		conn = new USSDConnection(new USSDCConfig("sp01", "secret", "127.0.0.1", ussdc.getPort()));
		conn.setReceiver(new IReceiver() {
			public void OnUssdBegin(UssdBeginCommand cmd, USSDSession session) {
				callbacks.add(new Object[] { cmd, session });
			}

			public void OnUssdContinue(UssdContinueCommand cmd, USSDSession session) {
				callbacks.add(new Object[] { cmd, session });
			}

			public void OnUssdAbord(UssdAbortCommand cmd, USSDSession session) {
				callbacks.add(new Object[] { cmd, session });
			}

			public void OnError(Command cmd, Exception e) {
				errors.add(e);
			}
		});
	}

	@After
	public void tearDown() throws Exception {
		conn.stop();
		ussdc.close();
	}

	@Test
	public void bindsAndRejectsBadCredentials() throws Exception {
		conn.start();
		// start returns only after exactly one login.
		assertEquals(1, ussdc.logins.get());
		try {
			new USSDConnection(new USSDCConfig("sp01", "guess", "127.0.0.1", ussdc.getPort())).start();
			fail("a wrong password must not bind");
		} catch (InvalidUsernamePasswordException expected) {
		}
		// The link of the rejected bind is closed within 5 s.
		assertTrue(ussdc.link().closed.await(5, TimeUnit.SECONDS));
		try {
			// "sp0123456789" has 12 characters, one over the limit.
			new USSDConnection(new USSDCConfig("sp0123456789", "secret", "127.0.0.1", ussdc.getPort())).start();
			fail("a system id over 11 characters must be refused");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void spSessionBeginsContinuesAndEnds() throws Exception {
		conn.start();
		// The gateway answers the begin with a continue carrying "2".
		ussdc.userReply = "2";
		USSDSession session = conn.beginUssd(CommandType.USSD_VERSION_PHASE_II, CommandType.USSD_OPTYPE_PSSR_USSR,
				"13800138000", "*123#", 15, "1.余额 2.话费");
		Object[] cont = next(callbacks, 5);
		// The continue is matched to the session that beginUssd returned, not to a new one.
		assertSame(session, cont[1]);
		// Content is decoded as GB2312.
		assertEquals("2", new String(((UssdContinueCommand) cont[0]).getUssdContent(), "GB2312"));
		conn.endUssd(session, 15, "话费 10 元");
		await(() -> ussdc.packets.size() == 2, 5);
		Ussdc.Packet begin = ussdc.packets.get(0), end = ussdc.packets.get(1);
		assertEquals("1.余额 2.话费", begin.content);
		assertEquals(Ussdc.END, end.commandId);
		assertEquals("话费 10 元", end.content);
		for (Ussdc.Packet p : ussdc.packets) {
			assertEquals("13800138000", p.msisdn);
			assertEquals("*123#", p.serviceCode);
			assertEquals(CommandType.USSD_VERSION_PHASE_II, p.version);
			// Every packet of the session carries the session's client id as its sender id.
			assertEquals(session.getClientid(), p.senderId);
		}
		// endUssd removes the session from ussdSessionMap.
		assertFalse(conn.ussdSessionMap.containsKey(session.getClientid()));
	}

	@Test
	public void mobileSessionIsAnsweredThenAborted() throws Exception {
		conn.start();
		// beginFromMobile returns the dialogue id that the gateway uses for its side of the
		// session.
		int dialogue = ussdc.beginFromMobile("13900139000", "*100#", "查询");
		Object[] begin = next(callbacks, 5);
		UssdBeginCommand cmd = (UssdBeginCommand) begin[0];
		USSDSession session = (USSDSession) begin[1];
		assertEquals("13900139000", cmd.getMsisdn());
		assertEquals("*100#", cmd.getServiceCode());
		assertEquals("查询", new String(cmd.getUssdContent(), "GB2312"));
		conn.continueUssd(session, CommandType.USSD_OPTYPE_PSSR_USSR, 15, "请选择");
		await(() -> ussdc.packets.size() == 1, 5);
		assertEquals("请选择", ussdc.packets.get(0).content);
		// The reply addresses that dialogue as its receiverId.
		assertEquals(dialogue, ussdc.packets.get(0).receiverId);
		ussdc.continueSession(dialogue, "13900139000", "*100#", "1");
		assertEquals("1", new String(((UssdContinueCommand) next(callbacks, 5)[0]).getUssdContent(), "GB2312"));
		ussdc.abort(dialogue);
		Object[] abort = next(callbacks, 5);
		assertTrue(abort[0] instanceof UssdAbortCommand);
		// The abort resolves to the session created for the begin and removes it from the map.
		assertSame(session, abort[1]);
		assertFalse(conn.ussdSessionMap.containsKey(session.getClientid()));
	}

	@Test
	public void beginRefusesAnEmptyMsisdnOrText() throws Exception {
		conn.start();
		try {
			conn.beginUssd(CommandType.USSD_VERSION_PHASE_II, CommandType.USSD_OPTYPE_PSSR_USSR, "", "*123#", 15, "menu");
			fail("an empty msisdn must be refused");
		} catch (IllegalArgumentException expected) {
		}
		try {
			conn.beginUssd(CommandType.USSD_VERSION_PHASE_II, CommandType.USSD_OPTYPE_PSSR_USSR, "13800138000", "*123#", 15, "");
			fail("an empty text must be refused");
		} catch (IllegalArgumentException expected) {
		}
		// Neither refused call sends a packet.
		assertTrue(ussdc.packets.isEmpty());
	}

	@Test
	public void bindsAgainAfterTheLinkDrops() throws Exception {
		// A 60-second beat keeps the first link quiet during the sleep.
		conn.ussdConfig.activetime = 60;
		conn.start();
		Thread.sleep(1500);
		// The reset ends the read at once, well before the next heartbeat; the new link's heartbeat is every second.
		conn.ussdConfig.activetime = 1;
		ussdc.link().drop();
		await(() -> ussdc.logins.get() == 2, 5);
		// With enquire links unanswered, the heartbeat must notice the silence and bind a third
		// time within 15 s.
		ussdc.answerEnquireLink = false;
		await(() -> ussdc.logins.get() == 3, 15);
	}

	@Test
	public void triesAgainAfterAReconnectFails() throws Exception {
		// Two-second beats make the first write after the close fail soon.
		conn.ussdConfig.activetime = 2;
		conn.start();
		int port = ussdc.getPort();
		ussdc.close();
		// The heartbeat's failed write reconnects within two beats, well before 12 s of silence would.
		await(() -> errors.stream().anyMatch(e -> e instanceof ConnectException), 7);
		// Faster beats let the retries after the ConnectException reach the restarted gateway
		// sooner.
		conn.ussdConfig.activetime = 1;
		// A new gateway listens on the same port. A login there shows the connection kept trying
		// after the failed reconnect.
		try (Ussdc back = new Ussdc(port, "sp01", "secret")) {
			await(() -> back.logins.get() == 1, 15);
		}
	}
}
