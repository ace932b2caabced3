package com.drabenix.util;

/**
 * A movable window onto a byte array; the bytes are not copied.
 */
public class ByteArraySequence implements ByteArrayReference {

	protected byte[] m_array;
	protected int m_offset;
	protected int m_length;

	/** A window onto the whole array. */
	public ByteArraySequence(byte[] array) {
		this(array, 0, array.length);
	}

	public ByteArraySequence(byte[] array, int offset, int length) {
		m_array = array;
		m_offset = offset;
		m_length = length;
	}

	public byte[] getArray() {
		return m_array;
	}

	public int getOffset() {
		return m_offset;
	}

	public int getLength() {
		return m_length;
	}

	/** Moves the window to {@code length} bytes from {@code offset} of the array. */
	public void reposition(int offset, int length) {
		m_offset = offset;
		m_length = length;
	}

	/** A window onto the same array. */
	public ByteArrayReference getSubSequence(int start, int end) {
		if (start < 0 || end > m_length || start > end)
			throw new IndexOutOfBoundsException("range " + start + ".." + end + ", length " + m_length);
		return new ByteArraySequence(m_array, m_offset + start, end - start);
	}

	public void release() {
	}
}
