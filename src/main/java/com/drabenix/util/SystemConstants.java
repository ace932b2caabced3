package com.drabenix.util;

import com.drabenix.util.io.NativeIO;

/**
 * Facts about the machine the server runs on, implemented by classes that use them unqualified.
 */
public interface SystemConstants {

	/** Whether the machine stores numbers least significant byte first. */
	boolean IS_LITTLE_ENDIAN_SYSTEM = NativeIO.isLittleEndian();

	/** The encoding of text in the native store: UTF-16 in the machine's byte order. */
	String TLX_DEFAULT_ENCODING = IS_LITTLE_ENDIAN_SYSTEM ? "UTF-16LE" : "UTF-16BE";
}
