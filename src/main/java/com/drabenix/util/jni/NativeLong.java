/*
 * Converts a 64-bit long to and from eight bytes by delegating to NativeWriter and NativeReader,
 * in the byte order the class comment names.
 */
package com.drabenix.util.jni;

import com.drabenix.util.io.NativeReader;
import com.drabenix.util.io.NativeWriter;

/**
 * The native (machine byte order) byte form of a 64-bit number.
 */
public final class NativeLong {

	public static final int LENGTH_IN_BYTES = 8;

	private NativeLong() {
	}

	public static byte[] longToByte(long value) {
		byte[] bytes = new byte[LENGTH_IN_BYTES];
		NativeWriter.writeLong(value, bytes, 0);
		return bytes;
	}

	public static long byteToLong(byte[] bytes) {
		return byteToLong(bytes, 0);
	}

	/**
	 * Reads eight bytes starting at offset, so the array needs at least offset + 8 bytes.
	 */
	public static long byteToLong(byte[] bytes, int offset) {
		return NativeReader.readLong(bytes, offset);
	}
}
