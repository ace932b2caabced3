package com.drabenix.util;

import java.util.Arrays;

/**
 * A growable, unsynchronised byte buffer; offset 0, the array may be larger than the content.
 */
public class UnsyncByteBuffer extends ByteArraySequence {

	public UnsyncByteBuffer() {
		this(64);
	}

	public UnsyncByteBuffer(int capacity) {
		super(new byte[Math.max(capacity, 1)], 0, 0);
	}

	private void ensureCapacity(int capacity) {
		if (capacity > m_array.length)
			m_array = Arrays.copyOf(m_array, Math.max(capacity, m_array.length * 2));
	}

	public UnsyncByteBuffer append(byte b) {
		ensureCapacity(m_length + 1);
		m_array[m_length++] = b;
		return this;
	}

	public UnsyncByteBuffer append(byte[] array, int offset, int length) {
		ensureCapacity(m_length + length);
		System.arraycopy(array, offset, m_array, m_length, length);
		m_length += length;
		return this;
	}

	/** Empties the buffer, keeping its capacity. */
	public void clear() {
		m_length = 0;
	}
}
