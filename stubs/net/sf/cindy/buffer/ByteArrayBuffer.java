/* Stand-in for the net.sf.cindy NIO framework, which no package registry serves: only the members this library calls, over java.net. */
package net.sf.cindy.buffer;

import java.nio.BufferUnderflowException;
import java.nio.ReadOnlyBufferException;

import net.sf.cindy.Buffer;

/** A Buffer over a byte array, with java.nio.Buffer's position and limit rules. */
public class ByteArrayBuffer implements Buffer {
	private final byte[] array;
	private int position;
	private int limit;
	private final boolean readOnly;

	private ByteArrayBuffer(byte[] array, int position, int limit, boolean readOnly) {
		this.array = array;
		this.position = position;
		this.limit = limit;
		this.readOnly = readOnly;
	}

	public static ByteArrayBuffer wrap(byte[] array) {
		return new ByteArrayBuffer(array, 0, array.length, false);
	}

	public int position() {
		return position;
	}

	public int limit() {
		return limit;
	}

	public Buffer get(byte[] dst) {
		if (limit - position < dst.length)
			throw new BufferUnderflowException();
		System.arraycopy(array, position, dst, 0, dst.length);
		position += dst.length;
		return this;
	}

	public Buffer put(byte[] src) {
		if (readOnly)
			throw new ReadOnlyBufferException();
		if (limit - position < src.length)
			throw new IndexOutOfBoundsException("buffer overflow");
		System.arraycopy(src, 0, array, position, src.length);
		position += src.length;
		return this;
	}

	public Buffer flip() {
		limit = position;
		position = 0;
		return this;
	}

	/** Shares the bytes, with a position of its own. */
	public Buffer asReadOnlyBuffer() {
		return new ByteArrayBuffer(array, position, limit, true);
	}

	/** The index of the first occurrence of pattern between position and limit, or -1. */
	public int indexOf(byte[] pattern) {
		for (int i = position; i + pattern.length <= limit; i++) {
			int j = 0;
			while (j < pattern.length && array[i + j] == pattern[j])
				j++;
			if (j == pattern.length)
				return i;
		}
		return -1;
	}

	/** The bytes between position and limit. */
	public byte[] remaining() {
		byte[] b = new byte[limit - position];
		System.arraycopy(array, position, b, 0, b.length);
		return b;
	}
}
