/* Stand-in for China Unicom's SMG, which these machines lack: speaks SGIP 1.2 on a loopback port and connects back to the SP's receiver server. */
package gateway;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Answers the SP's BIND (Result 0, or 1 for a wrong name or password), SUBMIT (Result 0) and UNBIND; and, as SGIP
 * does, connects to the SP's receiver server to BIND, DELIVER MO messages or REPORT on a submit, and UNBIND.
 */
public class Smg extends Gateway {
	public static final int BIND = 0x1, UNBIND = 0x2, SUBMIT = 0x3, DELIVER = 0x4, REPORT = 0x5;

	/** A SUBMIT as received, with its 12-byte sequence. */
	public static class Submit {
		public byte[] sequence;
		public String spNumber;
		public String[] userNumbers;
		public int reportFlag, messageCoding;
		public byte[] content;
	}

	private final String name, password;
	private final int nodeId;
	public final List<Submit> submits = new CopyOnWriteArrayList<Submit>();
	/** The sequence of each REPORT_RESP the SP sent over its own link, as Arrays.toString gives it. */
	public final List<String> reportResps = new CopyOnWriteArrayList<String>();

	public Smg(String name, String password, int nodeId) throws IOException {
		super(20, false);
		this.name = name;
		this.password = password;
		this.nodeId = nodeId;
	}

	private static byte[] sequence(byte[] header) {
		byte[] seq = new byte[12];
		System.arraycopy(header, 8, seq, 0, 12);
		return seq;
	}

	/** Result 1 and Reserve 8. */
	private static byte[] result(int r) {
		byte[] b = new byte[9];
		b[0] = (byte) r;
		return b;
	}

	protected void handle(Link link, byte[] header, byte[] body) throws IOException {
		int command = int32(header, 4);
		byte[] seq = sequence(header);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
		if (command == BIND) {
			in.readByte();
			int r = text(in, 16).equals(name) && text(in, 16).equals(password) ? 0 : 1;
			// Counted before the answer, so a client that has its answer sees the count.
			if (r == 0) {
				link.loggedIn = true;
				logins.incrementAndGet();
			}
			link.send(packet(BIND | RESP, seq, result(r)));
		} else if (command == SUBMIT && link.loggedIn) {
			Submit s = new Submit();
			s.sequence = seq;
			s.spNumber = text(in, 21);
			in.skipBytes(21);
			s.userNumbers = new String[in.readUnsignedByte()];
			for (int i = 0; i < s.userNumbers.length; i++)
				s.userNumbers[i] = text(in, 21);
			in.skipBytes(5 + 10 + 1 + 6 + 6 + 3 + 16 + 16);
			s.reportFlag = in.readByte();
			in.skipBytes(2);
			s.messageCoding = in.readByte();
			in.readByte();
			s.content = new byte[in.readInt()];
			in.readFully(s.content);
			submits.add(s);
			// Every SUBMIT gets Result 0 and no REPORT of its own, whatever ReportFlag asks; an
			// SMG reports over its own connection when the flag asks.
			link.send(packet(SUBMIT | RESP, seq, result(0)));
		} else if (command == (REPORT | RESP)) {
			reportResps.add(java.util.Arrays.toString(seq));
		} else if (command == UNBIND) {
			link.send(packet(UNBIND | RESP, seq, new byte[0]));
		}
	}

	private byte[] ownSequence() throws IOException {
		Out o = new Out();
		o.writeInt(nodeId);
		o.writeInt(Integer.parseInt(new java.text.SimpleDateFormat("MMddHHmmss").format(new java.util.Date())));
		o.writeInt(ownSeq.getAndIncrement());
		return o.bytes();
	}

	/** A DELIVER of an MO message, for {@link #callSp}. */
	public byte[] deliver(String userNumber, String spNumber, int messageCoding, byte[] content) throws IOException {
		Out o = new Out();
		o.text(userNumber, 21).text(spNumber, 21);
		o.writeByte(0);
		o.writeByte(0);
		o.writeByte(messageCoding);
		o.writeInt(content.length);
		o.write(content);
		o.text("", 8);
		return packet(DELIVER, ownSequence(), o.bytes());
	}

	/** A REPORT on a submit, for {@link #callSp}; state 0 delivered, 2 failed. */
	public byte[] report(Submit submit, String userNumber, int state, int errorCode) throws IOException {
		Out o = new Out();
		o.write(submit.sequence);
		o.writeByte(0);
		o.text(userNumber, 21);
		o.writeByte(state);
		o.writeByte(errorCode);
		o.text("", 8);
		return packet(REPORT, ownSequence(), o.bytes());
	}

	/**
	 * Connects to the SP's receiver server, BINDs, sends each packet and UNBINDs, reading each response before it
	 * goes on.
	 * 
	 * @return the Result of each response, BIND's first; UNBIND's response has none
	 */
	public List<Integer> callSp(int port, byte[]... packets) throws IOException {
		List<Integer> results = new ArrayList<Integer>();
		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
			s.setSoTimeout(10000);
			DataInputStream in = new DataInputStream(s.getInputStream());
			Out bind = new Out();
			bind.writeByte(2);
			bind.text(name, 16).text(password, 16).text("", 8);
			List<byte[]> all = new ArrayList<byte[]>();
			all.add(packet(BIND, ownSequence(), bind.bytes()));
			for (byte[] p : packets)
				all.add(p);
			for (byte[] p : all) {
				s.getOutputStream().write(p);
				byte[] resp = new byte[29];
				in.readFully(resp);
				if (int32(resp, 0) != 29 || int32(resp, 4) != (int32(p, 4) | RESP))
					throw new IOException("bad response to command " + int32(p, 4));
				results.add((int) resp[20]);
			}
			s.getOutputStream().write(packet(UNBIND, ownSequence(), new byte[0]));
			byte[] resp = new byte[20];
			in.readFully(resp);
		}
		return results;
	}
}
