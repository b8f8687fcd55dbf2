/* Stand-in for the net.sf.cindy NIO framework, which no package registry serves: only the members this library calls, over java.net. */
package net.sf.cindy.session;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import net.sf.cindy.Future;
import net.sf.cindy.Packet;
import net.sf.cindy.PacketDecoder;
import net.sf.cindy.PacketEncoder;
import net.sf.cindy.Session;
import net.sf.cindy.SessionHandler;
import net.sf.cindy.SessionHandlerAdapter;
import net.sf.cindy.buffer.ByteArrayBuffer;
import net.sf.cindy.packet.DefaultPacket;

/**
 * A TCP session read by a thread of its own: the decoder sees all unconsumed bytes from position 0, what it
 * consumes is dropped, and each decoded object goes to the handler.
 */
class SocketSession implements Session {
	private final Socket socket;
	private PacketDecoder decoder;
	private PacketEncoder encoder;
	private SessionHandler handler = new SessionHandlerAdapter();
	private int timeout;
	private final AtomicBoolean closed = new AtomicBoolean(false);

	SocketSession(Socket socket) {
		this.socket = socket;
	}

	public SocketAddress getLocalAddress() {
		return socket.getLocalSocketAddress();
	}

	public SocketAddress getRemoteAddress() {
		return socket.getRemoteSocketAddress();
	}

	public void setPacketDecoder(PacketDecoder decoder) {
		this.decoder = decoder;
	}

	public void setPacketEncoder(PacketEncoder encoder) {
		this.encoder = encoder;
	}

	public void setSessionHandler(SessionHandler handler) {
		this.handler = handler;
	}

	public void setSessionTimeout(int timeout) {
		this.timeout = timeout;
	}

	public void start() {
		Thread t = new Thread("cindy-session-" + socket.getRemoteSocketAddress()) {
			public void run() {
				read();
			}
		};
		t.setDaemon(true);
		t.start();
	}

	private void read() {
		try {
			handler.sessionStarted(this);
			socket.setSoTimeout(timeout);
			InputStream in = socket.getInputStream();
			ByteArrayOutputStream pending = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			while (!closed.get()) {
				int n;
				try {
					n = in.read(chunk);
				} catch (SocketTimeoutException e) {
					handler.sessionTimeout(this);
					continue;
				}
				if (n < 0)
					break;
				pending.write(chunk, 0, n);
				ByteArrayBuffer content = ByteArrayBuffer.wrap(pending.toByteArray());
				while (content.limit() > content.position()) {
					ByteArrayBuffer unconsumed = ByteArrayBuffer.wrap(content.remaining());
					Object obj = decoder.decode(this, new DefaultPacket(unconsumed));
					if (obj == null)
						break;
					content.get(new byte[unconsumed.position()]);
					handler.objectReceived(this, obj);
				}
				pending.reset();
				pending.write(content.remaining());
			}
		} catch (Exception e) {
			if (!closed.get())
				handler.exceptionCaught(this, e);
		}
		if (closed.compareAndSet(false, true)) {
			closeSocket();
			try {
				handler.sessionClosed(this);
			} catch (Exception e) {
				handler.exceptionCaught(this, e);
			}
		}
	}

	public void send(Object obj) {
		try {
			Packet packet = encoder.encode(this, obj);
			ByteArrayBuffer content = (ByteArrayBuffer) packet.getContent();
			OutputStream out = socket.getOutputStream();
			synchronized (out) {
				out.write(content.remaining());
				out.flush();
			}
		} catch (Exception e) {
			handler.exceptionCaught(this, e);
		}
	}

	public Future close() {
		closed.set(true);
		closeSocket();
		return new Future() {
			public boolean complete() {
				return true;
			}
		};
	}

	private void closeSocket() {
		try {
			socket.close();
		} catch (IOException e) {
		}
	}
}
