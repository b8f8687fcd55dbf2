/* Stand-in for the net.sf.cindy NIO framework, which no package registry serves: only the members this library calls, over java.net. */
package net.sf.cindy;

import java.net.SocketAddress;

public interface SessionAcceptor {
	void setListenPort(int port);

	int getListenPort();

	SocketAddress getListenAddress();

	void setAcceptorHandler(SessionAcceptorHandler handler);

	/** Binds the port before it returns, then accepts in the background. */
	void start();

	boolean isStarted();

	/** Frees the port at once. */
	void close();
}
