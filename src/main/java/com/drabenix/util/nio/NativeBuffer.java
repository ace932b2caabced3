package com.drabenix.util.nio;

import com.drabenix.util.ByteArrayReference;
import com.drabenix.util.CharArrayReference;

/**
 * A fixed-size buffer that numbers and text are appended to in the machine's byte order, laid out as the
 * native store expects them. The backing array holds bytes or chars ({@link #getBufferType()}); lengths and
 * offsets without "InBytes" are in those units, and {@link #getShift()} converts (units = bytes >> shift).
 * The append methods return the buffer so calls chain.
 */
public interface NativeBuffer {

	/** The backing store: a byte[] or char[] (or a java.nio buffer for the direct kinds). */
	Object getBuffer();

	/** {@code byte.class} or {@code char.class}. */
	Class getBufferType();

	/** Gives a pooled buffer back to its pool. */
	void release();

	/** Empties the buffer. */
	void clear();

	/** The content length in units. */
	int length();

	int getLengthInBytes();

	int getCapacityInBytes();

	/** The room left, in bytes. */
	int getAvailableInBytes();

	/** Extends the content by {@code bytes} bytes left as they are (padding). */
	void increaseLengthInBytes(int bytes);

	/** The offset, in units, at which the next append writes. */
	int getCurrentOffset();

	/** 0 for a byte buffer, 1 for a char buffer. */
	int getShift();

	/** Appends the low 32 bits of {@code value}. */
	NativeBuffer appendInt(long value);

	NativeBuffer appendLong(long value);

	NativeBuffer appendFloat(float value);

	NativeBuffer appendDouble(double value);

	/** Appends the low 16 bits of {@code value}. */
	NativeBuffer appendShort(int value);

	/** Appends the 16-bit word {@code msb << 8 | lsb}. */
	NativeBuffer appendWord(byte msb, byte lsb);

	NativeBuffer appendChar(char ch);

	NativeBuffer appendChars(CharArrayReference ref);

	NativeBuffer appendChars(String string);

	NativeBuffer appendByte(byte b);

	NativeBuffer appendBytes(ByteArrayReference ref);

	/** Overwrites the 32 bits at {@code offset} (in units) with {@code value}. */
	void writeIntAtOffset(int value, int offset);

	/** Overwrites the 16 bits at {@code offset} (in units) with the low 16 bits of {@code value}. */
	void writeShortAtOffset(int value, int offset);
}
