/* Stand-in for the net.sf.cindy NIO framework, which no package registry serves: only the members this library calls, over java.net. */
package net.sf.cindy.session;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;

import net.sf.cindy.SessionAcceptor;
import net.sf.cindy.SessionAcceptorHandler;

/** Listens on a TCP port and hands each accepted connection to the handler as a session. */
class SocketSessionAcceptor implements SessionAcceptor {
	private int port;
	private SessionAcceptorHandler handler;
	private volatile ServerSocket server;
	private Thread acceptor;

	public void setListenPort(int port) {
		this.port = port;
	}

	public int getListenPort() {
		return port;
	}

	public SocketAddress getListenAddress() {
		ServerSocket s = server;
		return s == null ? null : s.getLocalSocketAddress();
	}

	public void setAcceptorHandler(SessionAcceptorHandler handler) {
		this.handler = handler;
	}

	public void start() {
		final ServerSocket s;
		try {
			s = new ServerSocket();
			s.setReuseAddress(true);
			s.bind(new InetSocketAddress(port));
		} catch (IOException e) {
			handler.exceptionCaught(this, e);
			return;
		}
		server = s;
		Thread t = acceptor = new Thread("cindy-acceptor-" + port) {
			public void run() {
				while (!s.isClosed()) {
					Socket socket;
					try {
						socket = s.accept();
					} catch (IOException e) {
						if (!s.isClosed())
							handler.exceptionCaught(SocketSessionAcceptor.this, e);
						continue;
					}
					try {
						handler.sessionAccepted(SocketSessionAcceptor.this, new SocketSession(socket));
					} catch (Exception e) {
						handler.exceptionCaught(SocketSessionAcceptor.this, e);
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	public boolean isStarted() {
		ServerSocket s = server;
		return s != null && !s.isClosed();
	}

	public void close() {
		ServerSocket s = server;
		server = null;
		if (s != null) {
			try {
				s.close();
				// A socket closed while a thread is blocked in accept() keeps its port until that thread leaves.
				if (acceptor != Thread.currentThread())
					acceptor.join(5000);
			} catch (IOException e) {
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}
}
