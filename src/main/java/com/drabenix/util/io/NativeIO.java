package com.drabenix.util.io;

import java.nio.ByteOrder;

/**
 * The machine's byte order.
 */
public final class NativeIO {

	private static final boolean LITTLE_ENDIAN = ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN;

	private NativeIO() {
	}

	/** Whether the machine stores numbers least significant byte first. */
	public static boolean isLittleEndian() {
		return LITTLE_ENDIAN;
	}
}
