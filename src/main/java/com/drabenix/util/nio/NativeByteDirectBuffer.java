package com.drabenix.util.nio;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A native buffer in direct (off-heap) memory, seen as bytes: {@link #getBuffer()} is the
 * {@link ByteBuffer}.
 */
public class NativeByteDirectBuffer extends AbstractNativeBuffer {

	private final ByteBuffer m_bytes;

	/** @param size the capacity in bytes */
	public NativeByteDirectBuffer(int size) {
		super(size, 0);
		m_bytes = ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
	}

	protected void putByte(int index, byte b) {
		m_bytes.put(index, b);
	}

	public Object getBuffer() {
		return m_bytes;
	}

	public Class getBufferType() {
		return byte.class;
	}
}
