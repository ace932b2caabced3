package com.drabenix.util.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.nio.ByteOrder;

/**
 * Reads numbers stored in the machine's byte order (as the native store writes them) from byte arrays,
 * char arrays and character streams. In chars a short takes one char, an int two and a long four, the
 * 16-bit halves in the same order as the bytes: on a little-endian machine the low half comes first.
 * {@link NativeWriter} writes the same layouts.
 */
public final class NativeReader {

	static final VarHandle SHORTS = MethodHandles.byteArrayViewVarHandle(short[].class, ByteOrder.nativeOrder());
	static final VarHandle INTS = MethodHandles.byteArrayViewVarHandle(int[].class, ByteOrder.nativeOrder());
	static final VarHandle LONGS = MethodHandles.byteArrayViewVarHandle(long[].class, ByteOrder.nativeOrder());

	private static final boolean LITTLE_ENDIAN = NativeIO.isLittleEndian();

	private NativeReader() {
	}

	public static short readShort(byte[] bytes, int offset) {
		return (short) SHORTS.get(bytes, offset);
	}

	public static int readUnsignedShort(byte[] bytes, int offset) {
		return readShort(bytes, offset) & 0xFFFF;
	}

	public static int readInt(byte[] bytes, int offset) {
		return (int) INTS.get(bytes, offset);
	}

	public static long readUnsignedInt(byte[] bytes, int offset) {
		return readInt(bytes, offset) & 0xFFFFFFFFL;
	}

	public static long readLong(byte[] bytes, int offset) {
		return (long) LONGS.get(bytes, offset);
	}

	public static short readShort(char[] chars, int offset) {
		return (short) chars[offset];
	}

	public static int readUnsignedShort(char[] chars, int offset) {
		return chars[offset];
	}

	public static int readInt(char[] chars, int offset) {
		return (int) read(chars, offset, 2);
	}

	public static long readUnsignedInt(char[] chars, int offset) {
		return read(chars, offset, 2);
	}

	public static long readLong(char[] chars, int offset) {
		return read(chars, offset, 4);
	}

	/** The unsigned value of {@code count} chars in native order. */
	private static long read(char[] chars, int offset, int count) {
		long value = 0;
		for (int i = 0; i < count; i++)
			value = (value << 16) | chars[offset + (LITTLE_ENDIAN ? count - 1 - i : i)];
		return value;
	}

	/** Reads a short from one char of the stream; an I/O failure or the end of the stream throws UncheckedIOException. */
	public static short readShort(Reader reader) {
		return (short) readChar(reader);
	}

	/** Reads an int from two chars of the stream. */
	public static int readInt(Reader reader) {
		return (int) readUnsignedInt(reader);
	}

	/** Reads an unsigned int from two chars of the stream. */
	public static long readUnsignedInt(Reader reader) {
		char[] chars = { readChar(reader), readChar(reader) };
		return read(chars, 0, 2);
	}

	private static char readChar(Reader reader) {
		try {
			int c = reader.read();
			if (c < 0)
				throw new EOFException("end of stream in a native number");
			return (char) c;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The first byte, in memory, of a char read in native order (its low-order byte on a little-endian machine). */
	public static byte readByteLow(char c) {
		return (byte) (LITTLE_ENDIAN ? c : c >> 8);
	}

	/** The second byte, in memory, of a char read in native order. */
	public static byte readByteHigh(char c) {
		return (byte) (LITTLE_ENDIAN ? c >> 8 : c);
	}
}
