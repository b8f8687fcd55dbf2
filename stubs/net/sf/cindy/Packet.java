/* Stand-in for the net.sf.cindy NIO framework, which no package registry serves: only the members this library calls, over java.net. */
package net.sf.cindy;

public interface Packet {
	Buffer getContent();
}
