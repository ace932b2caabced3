package com.drabenix.util.nio;

/**
 * A native buffer backed by a byte array.
 */
public class NativeByteBuffer extends AbstractNativeBuffer {

	private final byte[] m_array;

	/** @param size the capacity in bytes */
	public NativeByteBuffer(int size) {
		super(size, 0);
		m_array = new byte[size];
	}

	protected void putByte(int index, byte b) {
		m_array[index] = b;
	}

	public byte[] getArray() {
		return m_array;
	}

	/** The content starts at the beginning of the array. */
	public int getOffset() {
		return 0;
	}

	public Object getBuffer() {
		return m_array;
	}

	public Class getBufferType() {
		return byte.class;
	}
}
