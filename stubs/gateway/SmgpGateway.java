/* Stand-in for China Telecom's SMGP 3.0 gateway (SMGW), which these machines lack: speaks SMGP 3.0 on a loopback port. */
package gateway;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Checks LOGIN's authenticator against its secret (status 0, or 21 for an authentication error), gives each SUBMIT
 * a MsgID of its own, sends a DELIVRD status report when NeedReport is 1, answers ACTIVE_TEST, and sends MO messages
 * and its own ACTIVE_TEST when asked.
 */
public class SmgpGateway extends Gateway {
	public static final int LOGIN = 0x1, SUBMIT = 0x2, DELIVER = 0x3, ACTIVE_TEST = 0x4;

	/** A SUBMIT as received, with the MsgID this gateway gave it. */
	public static class Submit {
		public byte[] msgId;
		public int needReport, msgFormat;
		public String srcTermId;
		public String[] dests;
		public byte[] content;
	}

	private final String clientId, secret;
	public final List<Submit> submits = new CopyOnWriteArrayList<Submit>();
	/** The Status given to each SUBMIT. */
	public volatile int submitStatus = 0;

	public SmgpGateway(String clientId, String secret) throws IOException {
		super(12, false);
		this.clientId = clientId;
		this.secret = secret;
	}

	protected void handle(Link link, byte[] header, byte[] body) throws IOException {
		int command = int32(header, 4), seq = int32(header, 8);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
		if (command == LOGIN) {
			String client = text(in, 8);
			byte[] auth = new byte[16];
			in.readFully(auth);
			in.readByte();
			String ts = String.format("%010d", in.readInt());
			byte[] expected = md5(client.getBytes(), new byte[7], secret.getBytes(), ts.getBytes());
			int status = client.equals(clientId) && Arrays.equals(auth, expected) ? 0 : 21;
			Out o = new Out();
			o.writeInt(status);
			o.write(md5(new byte[] { (byte) status }, auth, secret.getBytes()));
			o.writeByte(0x30);
			// Counted before the answer, so a client that has its answer sees the count.
			if (status == 0) {
				link.loggedIn = true;
				logins.incrementAndGet();
			}
			if (activeTestFirst)
				link.send(packet(ACTIVE_TEST, seq, new byte[0]));
			link.send(packet(LOGIN | RESP, seq, o.bytes()));
		} else if (command == SUBMIT && link.loggedIn) {
			Submit s = new Submit();
			in.readByte();
			s.needReport = in.readByte();
			in.skipBytes(1 + 10 + 2 + 6 + 6);
			s.msgFormat = in.readByte();
			in.skipBytes(17 + 17);
			s.srcTermId = text(in, 21);
			in.skipBytes(21);
			s.dests = new String[in.readUnsignedByte()];
			for (int i = 0; i < s.dests.length; i++)
				s.dests[i] = text(in, 21);
			s.content = new byte[in.readUnsignedByte()];
			in.readFully(s.content);
			s.msgId = msgId();
			submits.add(s);
			Out o = new Out();
			o.write(s.msgId);
			o.writeInt(submitStatus);
			link.send(packet(SUBMIT | RESP, seq, o.bytes()));
			// Only the first destination is reported on, and at once, rather than once for each
			// destination after delivery.
			if (s.needReport == 1 && submitStatus == 0) {
				String now = new SimpleDateFormat("yyMMddHHmm").format(new Date());
				Out r = new Out();
				r.write("id:".getBytes());
				r.write(s.msgId);
				r.write((" sub:001 dlvrd:001 submit date:" + now + " done date:" + now + " stat:DELIVRD err:000 text:").getBytes());
				deliver(link, 1, 0, s.dests[0], s.srcTermId, r.bytes());
			}
		} else {
			linkCommand(link, command, seq, DELIVER, ACTIVE_TEST, new byte[0]);
		}
	}

	/** SMGW code 3 bytes, then the gateway's own sequence. */
	private byte[] msgId() throws IOException {
		Out o = new Out();
		o.write(new byte[] { 0x02, 0x10, 0x00 });
		// A binary 4-byte sequence goes where an SMGW's MsgID holds the time, and zeros go where
		// it holds a sequence number; the SMGW writes both in BCD.
		o.writeInt(ownSeq.getAndIncrement());
		o.write(new byte[3]);
		return o.bytes();
	}

	/** Pushes an MO message from src to dest over the newest connection. */
	public void deliverMo(String src, String dest, int msgFormat, byte[] content) throws IOException {
		deliver(link(), 0, msgFormat, src, dest, content);
	}

	private void deliver(Link link, int isReport, int msgFormat, String src, String dest, byte[] content) throws IOException {
		Out o = new Out();
		o.write(msgId());
		o.writeByte(isReport);
		o.writeByte(msgFormat);
		o.text(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()), 14).text(src, 21).text(dest, 21);
		o.writeByte(content.length);
		o.write(content);
		o.text("", 8);
		link.send(packet(DELIVER, ownSeq.getAndIncrement(), o.bytes()));
	}

	/** Sends the gateway's own ACTIVE_TEST over the newest connection; returns its sequence. */
	public int activeTest() throws IOException {
		return activeTest(ACTIVE_TEST);
	}
}
