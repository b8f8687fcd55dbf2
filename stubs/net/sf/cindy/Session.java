/* Stand-in for the net.sf.cindy NIO framework, which no package registry serves: only the members this library calls, over java.net. */
package net.sf.cindy;

import java.net.SocketAddress;

public interface Session {
	SocketAddress getLocalAddress();

	SocketAddress getRemoteAddress();

	void setPacketDecoder(PacketDecoder decoder);

	void setPacketEncoder(PacketEncoder encoder);

	void setSessionHandler(SessionHandler handler);

	/** Milliseconds without inbound data before sessionTimeout; 0 waits for ever. */
	void setSessionTimeout(int timeout);

	void start();

	/** Writes obj through the encoder. */
	void send(Object obj);

	Future close();
}
