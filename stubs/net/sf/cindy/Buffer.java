/* Stand-in for the net.sf.cindy NIO framework, which no package registry serves: only the members this library calls, over java.net. */
package net.sf.cindy;

/** Bytes between a position and a limit. */
public interface Buffer {
	int limit();

	Buffer get(byte[] dst);

	Buffer put(byte[] src);

	Buffer flip();

	Buffer asReadOnlyBuffer();
}
