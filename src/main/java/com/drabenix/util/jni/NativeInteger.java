/*
 * Converts a 32-bit int to and from four bytes by delegating to NativeWriter and NativeReader, in
 * the byte order the class comment names.
 */
package com.drabenix.util.jni;

import com.drabenix.util.io.NativeReader;
import com.drabenix.util.io.NativeWriter;

/**
 * The native (machine byte order) byte form of a 32-bit number.
 */
public final class NativeInteger {

	public static final int LENGTH_IN_BYTES = 4;

	private NativeInteger() {
	}

	public static byte[] intToByte(int value) {
		byte[] bytes = new byte[LENGTH_IN_BYTES];
		NativeWriter.writeInt(value, bytes, 0);
		return bytes;
	}

	public static int byteToInt(byte[] bytes) {
		return byteToInt(bytes, 0);
	}

	/**
	 * Reads four bytes starting at offset, so the array needs at least offset + 4 bytes.
	 */
	public static int byteToInt(byte[] bytes, int offset) {
		return NativeReader.readInt(bytes, offset);
	}
}
