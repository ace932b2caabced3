package com.drabenix.util.nio;

/**
 * A native buffer backed by a char array: each char holds two bytes of the native memory image.
 */
public class NativeCharBuffer extends AbstractNativeBuffer {

	private final char[] m_array;

	/** @param size the capacity in chars */
	public NativeCharBuffer(int size) {
		super(size << 1, 1);
		m_array = new char[size];
	}

	protected void putByte(int index, byte b) {
		putByte(m_array, index, b);
	}

	public Object getBuffer() {
		return m_array;
	}

	public Class getBufferType() {
		return char.class;
	}
}
