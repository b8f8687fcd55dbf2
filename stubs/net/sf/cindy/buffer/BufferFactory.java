/* Stand-in for the net.sf.cindy NIO framework, which no package registry serves: only the members this library calls, over java.net. */
package net.sf.cindy.buffer;

import net.sf.cindy.Buffer;

public class BufferFactory {
	/** An empty buffer of the given capacity, position 0, limit at the capacity. */
	public static Buffer allocate(int capacity) {
		return ByteArrayBuffer.wrap(new byte[capacity]);
	}
}
