/* Stand-in for an ESMS gateway, which these machines lack: speaks the ESMS protocol as this library's code describes it, on a loopback port. */
package gateway;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Checks LOGIN's clear-text password (status 0, or 1), gives each SUBMIT a msgid of its own, sends a SUCCESS status
 * report when a report was asked for, answers ACTIVE_TEST, and sends MO messages and its own ACTIVE_TEST when asked.
 */
public class EsmsGateway extends Gateway {
	public static final int LOGIN = 0x1, SUBMIT = 0x14, SUBMIT_RESP = 0x80000004, DELIVER = 0x5, ACTIVE_TEST = 0x7;
	static final Charset GB2312 = Charset.forName("GB2312");

	/** A SUBMIT as received, with the msgid this gateway gave it. */
	public static class Submit {
		public String msgId, source, atTime;
		public int needReport;
		public String[] dests;
		public String content;
	}

	private final String user, password;
	public final List<Submit> submits = new CopyOnWriteArrayList<Submit>();

	public EsmsGateway(String user, String password) throws IOException {
		super(12, false);
		this.user = user;
		this.password = password;
	}

	/** A 0x00-terminated string. */
	private static String cstring(DataInputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int c; (c = in.readByte()) != 0;)
			b.write(c);
		return new String(b.toByteArray(), GB2312);
	}

	protected void handle(Link link, byte[] header, byte[] body) throws IOException {
		int command = int32(header, 4), seq = int32(header, 8);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
		if (command == LOGIN) {
			int status = text(in, 12).equals(user) && text(in, 16).equals(password) ? 0 : 1;
			// Counted before the answer, so a client that has its answer sees the count.
			if (status == 0) {
				link.loggedIn = true;
				logins.incrementAndGet();
			}
			if (activeTestFirst)
				link.send(packet(ACTIVE_TEST, seq, new byte[0]));
			link.send(packet(LOGIN | RESP, seq, new byte[] { (byte) status }));
		} else if (command == SUBMIT && link.loggedIn) {
			Submit s = new Submit();
			s.source = cstring(in);
			s.dests = new String[in.readUnsignedByte()];
			for (int i = 0; i < s.dests.length; i++)
				s.dests[i] = cstring(in);
			byte first = in.readByte();
			s.atTime = first == 0 ? null : (char) first + text(in, 13);
			s.needReport = in.readByte();
			s.content = cstring(in);
			s.msgId = String.format("%010d", ownSeq.getAndIncrement());
			submits.add(s);
			Out o = new Out();
			o.writeByte(0);
			o.write(s.msgId.getBytes());
			o.writeByte(0);
			link.send(packet(SUBMIT_RESP, seq, o.bytes()));
			if (s.needReport == 1)
				deliver(link, s.dests[0], s.source, s.msgId, 2, "SUCCESS");
		} else {
			linkCommand(link, command, seq, DELIVER, ACTIVE_TEST, new byte[0]);
		}
	}

	/** Pushes an MO message from src to dest over the newest connection. */
	public void deliverMo(String src, String dest, String content) throws IOException {
		deliver(link(), src, dest, String.format("%010d", ownSeq.getAndIncrement()), 1, content);
	}

	private void deliver(Link link, String src, String dest, String msgId, int flag, String content) throws IOException {
		Out o = new Out();
		for (String s : new String[] { src, dest, msgId }) {
			o.write(s.getBytes(GB2312));
			o.writeByte(0);
		}
		o.writeByte(flag);
		o.write(content.getBytes(GB2312));
		o.writeByte(0);
		link.send(packet(DELIVER, ownSeq.getAndIncrement(), o.bytes()));
	}

	/** Sends the gateway's own ACTIVE_TEST over the newest connection; returns its sequence. */
	public int activeTest() throws IOException {
		return activeTest(ACTIVE_TEST);
	}
}
