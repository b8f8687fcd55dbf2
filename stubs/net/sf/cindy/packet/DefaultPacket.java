/* Stand-in for the net.sf.cindy NIO framework, which no package registry serves: only the members this library calls, over java.net. */
package net.sf.cindy.packet;

import net.sf.cindy.Buffer;
import net.sf.cindy.Packet;

public class DefaultPacket implements Packet {
	private final Buffer content;

	public DefaultPacket(Buffer content) {
		this.content = content;
	}

	public Buffer getContent() {
		return content;
	}
}
