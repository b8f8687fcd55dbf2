/* Stand-in for an operator's USSD gateway (USSDC), which these machines lack: speaks its little-endian protocol on a loopback port. */
package gateway;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Checks BIND's system id and password (status 0, or 1); gives each session the SP begins a dialogue id of its own
 * and answers its BEGIN with a CONTINUE carrying {@link #userReply}; records every session packet; answers
 * ENQUIRE_LINK; and begins, continues or aborts a session from a mobile when asked.
 */
public class Ussdc extends Gateway {
	public static final int BIND = 101, BIND_RESP = 103, BEGIN = 111, CONTINUE = 112, END = 113, ABORT = 114,
			ENQUIRE_LINK = 131, ENQUIRE_LINK_RESP = 132;
	static final Charset GB2312 = Charset.forName("GB2312");

	/** A session packet the SP sent. */
	public static class Packet {
		public int commandId, senderId, receiverId, version, opType, codeScheme;
		public String msisdn, serviceCode, content;
	}

	private final String systemId, password;
	public final List<Packet> packets = new CopyOnWriteArrayList<Packet>();
	/** When false, ENQUIRE_LINK goes unanswered, as over a half-open link. */
	public volatile boolean answerEnquireLink = true;
	/** What the user answers to a session the SP begins. */
	public volatile String userReply = "1";

	public Ussdc(String systemId, String password) throws IOException {
		this(0, systemId, password);
	}

	/** On the given port; 0 picks a free one. */
	public Ussdc(int port, String systemId, String password) throws IOException {
		super(port, 20, true);
		this.systemId = systemId;
		this.password = password;
		ownSeq.set(0x7000);
	}

	/** A little-endian packet: the five header ints, then body. */
	private static byte[] packet(int command, int status, int sender, int receiver, byte[] body) throws IOException {
		Out o = new Out();
		for (int v : new int[] { 20 + body.length, command, status, sender, receiver })
			o.writeInt(Integer.reverseBytes(v));
		o.write(body);
		return o.bytes();
	}

	private static byte[] session(int version, int opType, String msisdn, String serviceCode, String content) throws IOException {
		Out o = new Out();
		o.writeByte(version);
		o.writeByte(opType);
		o.text(msisdn, 21).text(serviceCode, 21);
		o.writeByte(15);
		o.write(content.getBytes(GB2312));
		return o.bytes();
	}

	protected void handle(Link link, byte[] header, byte[] body) throws IOException {
		int command = int32(header, 4), sender = int32(header, 12), receiver = int32(header, 16);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
		if (command == BIND) {
			String id = text(in, 11);
			int status = id.equals(systemId) && text(in, 9).equals(password) ? 0 : 1;
			// Counted before the answer, so a client that has its answer sees the count.
			if (status == 0) {
				link.loggedIn = true;
				logins.incrementAndGet();
			}
			link.send(packet(BIND_RESP, status, 0, sender, new Out().text(systemId, 11).bytes()));
		} else if (command == ENQUIRE_LINK && answerEnquireLink) {
			link.send(packet(ENQUIRE_LINK_RESP, 0, receiver, sender, new byte[0]));
		} else if (command >= BEGIN && command <= ABORT && link.loggedIn) {
			Packet p = new Packet();
			p.commandId = command;
			p.senderId = sender;
			p.receiverId = receiver;
			if (body.length > 0) {
				p.version = in.readUnsignedByte();
				p.opType = in.readUnsignedByte();
				p.msisdn = text(in, 21);
				p.serviceCode = text(in, 21);
				p.codeScheme = in.readUnsignedByte();
				byte[] content = new byte[in.available()];
				in.readFully(content);
				p.content = new String(content, GB2312);
			}
			packets.add(p);
			if (command == BEGIN)
				link.send(packet(CONTINUE, 0, ownSeq.getAndIncrement(), sender,
						session(p.version, p.opType, p.msisdn, p.serviceCode, userReply)));
		}
	}

	/** Begins a session from a mobile over the newest connection; returns its dialogue id. */
	public int beginFromMobile(String msisdn, String serviceCode, String content) throws IOException {
		int dialogue = ownSeq.getAndIncrement();
		link().send(packet(BEGIN, 0, dialogue, -1, session(0x20, 1, msisdn, serviceCode, content)));
		return dialogue;
	}

	/** The SP's id for a dialogue, from the last packet the SP sent in it. */
	private int spSession(int dialogue) {
		for (int i = packets.size() - 1; i >= 0; i--)
			if (packets.get(i).receiverId == dialogue)
				return packets.get(i).senderId;
		throw new IllegalStateException("the SP has not answered dialogue " + dialogue);
	}

	/** Continues a dialogue the SP has answered, as the user. */
	public void continueSession(int dialogue, String msisdn, String serviceCode, String content) throws IOException {
		link().send(packet(CONTINUE, 0, dialogue, spSession(dialogue), session(0x20, 1, msisdn, serviceCode, content)));
	}

	/** Aborts a dialogue the SP has answered. */
	public void abort(int dialogue) throws IOException {
		link().send(packet(ABORT, 0, dialogue, spSession(dialogue), new byte[0]));
	}
}
