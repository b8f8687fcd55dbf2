/* Stand-in for China Mobile's ISMG, which these machines lack: speaks CMPP 2.0 or 3.0 on a loopback port. */
package gateway;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Checks CONNECT's authenticator against its secret (status 0, or 3 for an authentication error), gives each SUBMIT
 * a Msg_Id of its own, sends a DELIVRD status report when Registered_Delivery is 1, answers ACTIVE_TEST, and sends
 * MO messages and its own ACTIVE_TEST when asked.
 */
public class Ismg extends Gateway {
	public static final int CONNECT = 0x1, SUBMIT = 0x4, DELIVER = 0x5, ACTIVE_TEST = 0x8;

	/** A SUBMIT as received, with the Msg_Id this gateway gave it. */
	public static class Submit {
		public BigInteger msgId;
		public int registeredDelivery, msgFmt, smscSequence;
		public String srcId;
		public String[] dests;
		public byte[] content;
	}

	private final boolean cmpp3;
	private final String spId, secret;
	public final List<Submit> submits = new CopyOnWriteArrayList<Submit>();
	/** The Result given to each SUBMIT. */
	public volatile int submitResult = 0;
	/** When false, SUBMITs get no SUBMIT_RESP. */
	public volatile boolean answerSubmits = true;
	private long nextMsgId = 0x8000000000000001L;

	/** version 0x20 for CMPP 2.0, 0x30 for CMPP 3.0 */
	public Ismg(int version, String spId, String secret) throws IOException {
		super(12, false);
		this.cmpp3 = version == 0x30;
		this.spId = spId;
		this.secret = secret;
	}

	private int numberWidth() {
		return cmpp3 ? 32 : 21;
	}

	private void result(Out o, int r) throws IOException {
		if (cmpp3)
			o.writeInt(r);
		else
			o.writeByte(r);
	}

	protected void handle(Link link, byte[] header, byte[] body) throws IOException {
		int command = int32(header, 4), seq = int32(header, 8);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
		if (command == CONNECT) {
			String source = text(in, 6);
			byte[] auth = new byte[16];
			in.readFully(auth);
			in.readByte();
			String ts = String.format("%010d", in.readInt());
			byte[] expected = md5(source.getBytes(), new byte[9], secret.getBytes(), ts.getBytes());
			int status = source.equals(spId) && Arrays.equals(auth, expected) ? 0 : 3;
			Out o = new Out();
			result(o, status);
			o.write(md5(new byte[] { (byte) status }, auth, secret.getBytes()));
			o.writeByte(cmpp3 ? 0x30 : 0x20);
			// Counted before the answer, so a client that has its answer sees the count.
			if (status == 0) {
				link.loggedIn = true;
				logins.incrementAndGet();
			}
			if (activeTestFirst)
				link.send(packet(ACTIVE_TEST, seq, new byte[0]));
			link.send(packet(CONNECT | RESP, seq, o.bytes()));
		} else if (command == SUBMIT && link.loggedIn) {
			Submit s = new Submit();
			in.skipBytes(8 + 2);
			s.registeredDelivery = in.readByte();
			in.skipBytes(1 + 10 + 1 + numberWidth() + (cmpp3 ? 1 : 0) + 2);
			s.msgFmt = in.readByte();
			in.skipBytes(6 + 2 + 6 + 17 + 17);
			s.srcId = text(in, 21);
			s.dests = new String[in.readUnsignedByte()];
			for (int i = 0; i < s.dests.length; i++)
				s.dests[i] = text(in, numberWidth());
			if (cmpp3)
				in.readByte();
			s.content = new byte[in.readUnsignedByte()];
			in.readFully(s.content);
			synchronized (this) {
				// Msg_Ids come from a plain counter, whereas an ISMG packs the time, its own code
				// and a sequence into the 64 bits.
				s.msgId = BigInteger.valueOf(nextMsgId++).and(BigInteger.ONE.shiftLeft(64).subtract(BigInteger.ONE));
			}
			submits.add(s);
			if (!answerSubmits)
				return;
			Out o = new Out();
			o.write(msgId(s.msgId));
			result(o, submitResult);
			link.send(packet(SUBMIT | RESP, seq, o.bytes()));
			// Only the first destination is reported on, and at once; an ISMG sends one report for
			// each destination after delivery.
			if (s.registeredDelivery == 1 && submitResult == 0)
				report(link, s);
		} else if (command != (ACTIVE_TEST | RESP) || body.length == 1) {
			// An ACTIVE_TEST_RESP counts only with its one-byte Reserved body.
			linkCommand(link, command, seq, DELIVER, ACTIVE_TEST, new byte[1]);
		}
	}

	private static byte[] msgId(BigInteger id) {
		byte[] v = id.toByteArray(), b = new byte[8];
		int n = Math.min(8, v.length);
		System.arraycopy(v, v.length - n, b, 8 - n, n);
		return b;
	}

	private void report(Link link, Submit s) throws IOException {
		String now = new SimpleDateFormat("yyMMddHHmm").format(new Date());
		Out r = new Out();
		r.write(msgId(s.msgId));
		r.text("DELIVRD", 7).text(now, 10).text(now, 10).text(s.dests[0], numberWidth());
		r.writeInt(s.smscSequence = ownSeq.get());
		deliver(link, s.dests[0], s.srcId, 1, 0, r.bytes());
	}

	/** Pushes an MO message from src to dest over the newest connection. */
	public void deliverMo(String src, String dest, int msgFmt, byte[] content) throws IOException {
		deliver(link(), src, dest, 0, msgFmt, content);
	}

	private void deliver(Link link, String src, String dest, int registeredDelivery, int msgFmt, byte[] content) throws IOException {
		Out o = new Out();
		o.write(msgId(BigInteger.valueOf(ownSeq.get())));
		o.text(dest, 21).text("", 10);
		o.writeByte(0);
		o.writeByte(0);
		o.writeByte(msgFmt);
		o.text(src, numberWidth());
		if (cmpp3)
			o.writeByte(0);
		o.writeByte(registeredDelivery);
		o.writeByte(content.length);
		o.write(content);
		o.text("", cmpp3 ? 20 : 8);
		link.send(packet(DELIVER, ownSeq.getAndIncrement(), o.bytes()));
	}

	/** Sends the gateway's own ACTIVE_TEST over the newest connection; returns its sequence. */
	public int activeTest() throws IOException {
		return activeTest(ACTIVE_TEST);
	}
}
