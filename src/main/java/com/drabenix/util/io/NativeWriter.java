package com.drabenix.util.io;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;

/**
 * Writes numbers in the machine's byte order into byte arrays, char arrays and character streams, in the
 * layouts {@link NativeReader} reads.
 */
public final class NativeWriter {

	private NativeWriter() {
	}

	/** Whether the machine stores numbers least significant byte first. */
	public static boolean isLittleEndian() {
		return NativeIO.isLittleEndian();
	}

	/** Writes the low 16 bits of {@code value}. */
	public static void writeShort(int value, byte[] bytes, int offset) {
		NativeReader.SHORTS.set(bytes, offset, (short) value);
	}

	public static void writeInt(int value, byte[] bytes, int offset) {
		NativeReader.INTS.set(bytes, offset, value);
	}

	public static void writeLong(long value, byte[] bytes, int offset) {
		NativeReader.LONGS.set(bytes, offset, value);
	}

	/** Writes the low 16 bits of {@code value} as one char. */
	public static void writeShort(int value, char[] chars, int offset) {
		chars[offset] = (char) value;
	}

	public static void writeInt(int value, char[] chars, int offset) {
		write(value, chars, offset, 2);
	}

	public static void writeLong(long value, char[] chars, int offset) {
		write(value, chars, offset, 4);
	}

	/** Writes the low {@code count} 16-bit halves of {@code value} in native order. */
	private static void write(long value, char[] chars, int offset, int count) {
		boolean littleEndian = NativeIO.isLittleEndian();
		for (int i = 0; i < count; i++, value >>>= 16)
			chars[offset + (littleEndian ? i : count - 1 - i)] = (char) value;
	}

	/** Writes the low 16 bits of {@code value} as one char; an I/O failure throws UncheckedIOException. */
	public static void writeShort(int value, Writer writer) {
		write(value, writer, 1);
	}

	/** Writes the low 32 bits of {@code value} as two chars. */
	public static void writeInt(long value, Writer writer) {
		write(value, writer, 2);
	}

	private static void write(long value, Writer writer, int count) {
		char[] chars = new char[count];
		write(value, chars, 0, count);
		try {
			writer.write(chars);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
