package com.drabenix.xml.types;

import com.drabenix.util.nio.NativeBuffer;

/**
 * Root of the typed value classes: adds the binary form used by the native store and index keys.
 */
public interface XSAnyType extends TypedValue {

	/** The value in binary form: numbers big-endian, text as UTF-16BE. */
	byte[] toNativeBytes();

	/** Appends {@link #toNativeBytes()} to a native buffer (a node data writer). */
	void writeNativeFormat(NativeBuffer writer);
}
