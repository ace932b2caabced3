package com.drabenix.util.jni;

import com.drabenix.util.io.NativeReader;
import com.drabenix.util.io.NativeWriter;

/**
 * The native (machine byte order) byte form of a 16-bit number.
 */
public final class NativeShort {

	public static final int LENGTH_IN_BYTES = 2;

	private NativeShort() {
	}

	/** The low 16 bits of {@code value} in a new array. */
	public static byte[] shortToByte(int value) {
		return shortToByte(value, new byte[LENGTH_IN_BYTES], 0);
	}

	/** Writes the low 16 bits of {@code value} at {@code offset}; returns the array. */
	public static byte[] shortToByte(int value, byte[] bytes, int offset) {
		NativeWriter.writeShort(value, bytes, offset);
		return bytes;
	}

	public static short byteToShort(byte[] bytes) {
		return byteToShort(bytes, 0);
	}

	public static short byteToShort(byte[] bytes, int offset) {
		return NativeReader.readShort(bytes, offset);
	}
}
