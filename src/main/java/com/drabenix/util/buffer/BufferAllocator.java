package com.drabenix.util.buffer;

/**
 * Hands out character buffers for the query streams.
 */
public class BufferAllocator {

	/** A new buffer of {@code size} characters, with the caller as its one user. */
	public Buffer acquire(int size) {
		return new Buffer(size);
	}
}
