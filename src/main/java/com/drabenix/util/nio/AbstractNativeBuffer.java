package com.drabenix.util.nio;

import java.nio.BufferOverflowException;

import com.drabenix.util.ByteArrayReference;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.io.NativeIO;

/**
 * The shared part of the native buffers: keeps the length in bytes and writes every value byte by byte in
 * the machine's byte order through {@link #putByte(int, byte)}, so a char-backed buffer holds exactly the
 * bytes a byte-backed one would. Appending past the capacity throws {@link BufferOverflowException}.
 */
public abstract class AbstractNativeBuffer implements NativeBuffer {

	private static final boolean LITTLE_ENDIAN = NativeIO.isLittleEndian();

	private final int m_capacityInBytes;
	private final int m_shift;
	private int m_lengthInBytes;

	protected AbstractNativeBuffer(int capacityInBytes, int shift) {
		m_capacityInBytes = capacityInBytes;
		m_shift = shift;
	}

	/** Stores one byte at byte position {@code index}. */
	protected abstract void putByte(int index, byte b);

	public void release() {
	}

	public void clear() {
		m_lengthInBytes = 0;
	}

	public int length() {
		return m_lengthInBytes >> m_shift;
	}

	public int getLengthInBytes() {
		return m_lengthInBytes;
	}

	public int getCapacityInBytes() {
		return m_capacityInBytes;
	}

	public int getAvailableInBytes() {
		return m_capacityInBytes - m_lengthInBytes;
	}

	public void increaseLengthInBytes(int bytes) {
		reserve(bytes);
	}

	public int getCurrentOffset() {
		return length();
	}

	public int getShift() {
		return m_shift;
	}

	/** Claims {@code bytes} bytes at the end; returns the byte position of the first. */
	private int reserve(int bytes) {
		if (bytes > getAvailableInBytes())
			throw new BufferOverflowException();
		int index = m_lengthInBytes;
		m_lengthInBytes += bytes;
		return index;
	}

	/** Stores the low {@code size} bytes of {@code value} at byte position {@code index}, in native order. */
	private void put(int index, long value, int size) {
		if (index < 0 || index + size > m_capacityInBytes)
			throw new IndexOutOfBoundsException("bytes " + index + ".." + (index + size) + ", capacity " + m_capacityInBytes);
		for (int i = 0; i < size; i++)
			putByte(index + (LITTLE_ENDIAN ? i : size - 1 - i), (byte) (value >>> (8 * i)));
	}

	private NativeBuffer append(long value, int size) {
		put(reserve(size), value, size);
		return this;
	}

	public NativeBuffer appendInt(long value) {
		return append(value, 4);
	}

	public NativeBuffer appendLong(long value) {
		return append(value, 8);
	}

	public NativeBuffer appendFloat(float value) {
		return append(Float.floatToRawIntBits(value), 4);
	}

	public NativeBuffer appendDouble(double value) {
		return append(Double.doubleToRawLongBits(value), 8);
	}

	public NativeBuffer appendShort(int value) {
		return append(value, 2);
	}

	public NativeBuffer appendWord(byte msb, byte lsb) {
		return append((msb & 0xFF) << 8 | (lsb & 0xFF), 2);
	}

	public NativeBuffer appendChar(char ch) {
		return append(ch, 2);
	}

	public NativeBuffer appendChars(CharArrayReference ref) {
		char[] array = ref.getArray();
		int index = reserve(ref.getLength() * 2);
		for (int i = ref.getOffset(), end = i + ref.getLength(); i < end; i++, index += 2)
			put(index, array[i], 2);
		return this;
	}

	public NativeBuffer appendChars(String string) {
		int index = reserve(string.length() * 2);
		for (int i = 0; i < string.length(); i++, index += 2)
			put(index, string.charAt(i), 2);
		return this;
	}

	public NativeBuffer appendByte(byte b) {
		putByte(reserve(1), b);
		return this;
	}

	public NativeBuffer appendBytes(ByteArrayReference ref) {
		byte[] array = ref.getArray();
		int index = reserve(ref.getLength());
		for (int i = ref.getOffset(), end = i + ref.getLength(); i < end; i++)
			putByte(index++, array[i]);
		return this;
	}

	public void writeIntAtOffset(int value, int offset) {
		put(offset << m_shift, value, 4);
	}

	public void writeShortAtOffset(int value, int offset) {
		put(offset << m_shift, value, 2);
	}

	/** Stores byte {@code index} of a native memory image held in chars. */
	static void putByte(char[] chars, int index, byte b) {
		int c = index >> 1;
		boolean lowOrder = ((index & 1) == 0) == LITTLE_ENDIAN;
		chars[c] = (char) (lowOrder ? (chars[c] & 0xFF00) | (b & 0xFF) : (chars[c] & 0x00FF) | ((b & 0xFF) << 8));
	}
}
