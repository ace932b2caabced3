package com.drabenix.util.nio;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;

/**
 * A native buffer in direct (off-heap) memory, seen as chars: {@link #getBuffer()} is a {@link CharBuffer}
 * view (in native order) of the bytes.
 */
public class NativeCharDirectBuffer extends AbstractNativeBuffer {

	private final ByteBuffer m_bytes;
	private final CharBuffer m_chars;

	/** @param size the capacity in chars */
	public NativeCharDirectBuffer(int size) {
		super(size << 1, 1);
		m_bytes = ByteBuffer.allocateDirect(size << 1).order(ByteOrder.nativeOrder());
		m_chars = m_bytes.asCharBuffer();
	}

	protected void putByte(int index, byte b) {
		m_bytes.put(index, b);
	}

	public Object getBuffer() {
		return m_chars;
	}

	public Class getBufferType() {
		return char.class;
	}
}
