/* Stand-in for the net.sf.cindy NIO framework, which no package registry serves: only the members this library calls, over java.net. */
package net.sf.cindy;

/** Returns one decoded object from the start of the packet's content, or null to wait for more bytes. */
public interface PacketDecoder {
	Object decode(Session session, Packet packet) throws Exception;
}
