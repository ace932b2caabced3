package com.drabenix.util;

/**
 * A window onto a byte array: the bytes {@code getArray()[getOffset() .. getOffset()+getLength()-1]}.
 */
public interface ByteArrayReference {

	/** The empty reference. */
	ByteArrayReference NULL_REFERENCE = new ByteArraySequence(new byte[0]);

	/** The array holding the bytes (may be larger than the window). */
	byte[] getArray();

	/** Index of the first byte in {@link #getArray()}. */
	int getOffset();

	/** Number of bytes in the window. */
	int getLength();

	/** The bytes from {@code start} (inclusive) to {@code end} (exclusive), relative to this window. */
	ByteArrayReference getSubSequence(int start, int end);

	/** Gives a pooled reference back; no effect on unpooled ones. */
	void release();
}
