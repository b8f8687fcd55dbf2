/* Stand-in for an operator's gateway, which these machines lack: the base of the loopback gateways in this folder. */
package gateway;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Accepts connections on a loopback port and reads length-prefixed packets (the length, first in the header, counts
 * the whole packet); each packet goes to {@link #handle}.
 */
public abstract class Gateway implements Closeable {
	private final ServerSocket server;
	private final int headerLength;
	private final boolean littleEndian;
	/** Every connection so far, the newest last. */
	public final List<Link> links = new CopyOnWriteArrayList<Link>();
	/** Successful logins so far. */
	public final AtomicInteger logins = new AtomicInteger();
	/** The sequence of each DELIVER_RESP and each ACTIVE_TEST_RESP the client sent. */
	public final List<Integer> deliverResps = new CopyOnWriteArrayList<Integer>(), activeResps = new CopyOnWriteArrayList<Integer>();
	/** The bit that marks a response's command id. */
	public static final int RESP = 0x80000000;
	/** When true, every packet is read and ignored, as by a gateway that has stopped answering. */
	public volatile boolean silent;
	/** When true, a login is first met by an ACTIVE_TEST numbered with the login's own sequence. */
	public volatile boolean activeTestFirst;
	/** Numbers the gateway's own requests and ids, from a range apart from the client's. */
	protected final AtomicInteger ownSeq = new AtomicInteger(0x70000000);

	protected Gateway(int port, int headerLength, boolean littleEndian) throws IOException {
		this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		this.headerLength = headerLength;
		this.littleEndian = littleEndian;
		Thread t = new Thread(getClass().getSimpleName() + "-accept") {
			public void run() {
				try {
					while (true) {
						Link link = new Link(server.accept());
						links.add(link);
						link.start();
					}
				} catch (IOException closed) {
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	/** Picks a free loopback port. */
	protected Gateway(int headerLength, boolean littleEndian) throws IOException {
		this(0, headerLength, littleEndian);
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** The newest connection. */
	public Link link() {
		return links.get(links.size() - 1);
	}

	/** header holds the whole header, body what follows it. */
	protected abstract void handle(Link link, byte[] header, byte[] body) throws IOException;

	public void close() throws IOException {
		server.close();
		for (Link l : links)
			l.close();
	}

	/** One client connection. */
	public class Link extends Thread {
		public final Socket socket;
		private final OutputStream out;
		/** Counted down when the client closes the connection. */
		public final CountDownLatch closed = new CountDownLatch(1);
		public volatile boolean loggedIn;

		Link(Socket socket) throws IOException {
			super(Gateway.this.getClass().getSimpleName() + "-link");
			setDaemon(true);
			this.socket = socket;
			this.out = socket.getOutputStream();
		}

		public void run() {
			try {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				while (true) {
					byte[] header = new byte[headerLength];
					in.readFully(header);
					byte[] body = new byte[int32(header, 0) - headerLength];
					in.readFully(body);
					if (!silent)
						handle(this, header, body);
				}
			} catch (IOException e) {
				closed.countDown();
			}
		}

		public synchronized void send(byte[] packet) throws IOException {
			out.write(packet);
			out.flush();
		}

		/** Drops the connection as a failed link does: with a reset, not an orderly close. */
		public void drop() throws IOException {
			socket.setSoLinger(true, 0);
			socket.close();
		}

		void close() throws IOException {
			socket.close();
		}
	}

	protected int int32(byte[] b, int off) {
		if (littleEndian)
			return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8 | (b[off + 2] & 0xff) << 16 | (b[off + 3] & 0xff) << 24;
		return (b[off] & 0xff) << 24 | (b[off + 1] & 0xff) << 16 | (b[off + 2] & 0xff) << 8 | (b[off + 3] & 0xff);
	}

	/**
	 * What CMPP, SMGP and ESMS share, with a header of length, command and sequence: answers ACTIVE_TEST with
	 * activeRespBody, and records DELIVER_RESP and ACTIVE_TEST_RESP.
	 * 
	 * @return whether command was one of these
	 */
	protected boolean linkCommand(Link link, int command, int seq, int deliver, int activeTest, byte[] activeRespBody) throws IOException {
		if (command == activeTest)
			link.send(packet(activeTest | RESP, seq, activeRespBody));
		else if (command == (deliver | RESP))
			deliverResps.add(seq);
		else if (command == (activeTest | RESP))
			activeResps.add(seq);
		else
			return false;
		return true;
	}

	/** Sends the gateway's own ACTIVE_TEST over the newest connection; returns its sequence. */
	protected int activeTest(int command) throws IOException {
		int seq = ownSeq.getAndIncrement();
		link().send(packet(command, seq, new byte[0]));
		return seq;
	}

	/** Builds packets field by field; lengths are patched in by {@link #packet}. */
	protected static class Out extends DataOutputStream {
		public Out() {
			super(new ByteArrayOutputStream());
		}

		/** s in exactly len bytes, padded with 0x00. */
		public Out text(String s, int len) throws IOException {
			byte[] b = new byte[len];
			byte[] v = s.getBytes(StandardCharsets.ISO_8859_1);
			System.arraycopy(v, 0, b, 0, Math.min(len, v.length));
			write(b);
			return this;
		}

		public byte[] bytes() {
			return ((ByteArrayOutputStream) out).toByteArray();
		}
	}

	/** A big-endian packet: length, command and a 4-byte seq, then body. */
	protected static byte[] packet(int command, int seq, byte[] body) throws IOException {
		return packet(command, java.nio.ByteBuffer.allocate(4).putInt(seq).array(), body);
	}

	/** A big-endian packet: length, command and seq as given (SGIP's is 12 bytes), then body. */
	protected static byte[] packet(int command, byte[] seq, byte[] body) throws IOException {
		Out o = new Out();
		o.writeInt(8 + seq.length + body.length);
		o.writeInt(command);
		o.write(seq);
		o.write(body);
		return o.bytes();
	}

	/** Reads s from a fixed field: up to its first 0x00. */
	protected static String text(DataInputStream in, int len) throws IOException {
		byte[] b = new byte[len];
		in.readFully(b);
		int n = 0;
		while (n < len && b[n] != 0)
			n++;
		return new String(b, 0, n, StandardCharsets.ISO_8859_1);
	}

	protected static byte[] md5(byte[]... parts) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			for (byte[] p : parts)
				md.update(p);
			return md.digest();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
