package com.drabenix.server.replication.redo.io;

import com.drabenix.server.properties.MetaData;

/**
 * Reverses the bit order of bytes
 */
public final class ByteReverser {
	
	/**
	 * Whether bits must be reversed, taken from the configured order bit
	 */ 
	private static final boolean SHOULD_REVERSE = 
		!MetaData.isOrderBit();
	
	/**
	 * Reverses the bit order of a byte.
	 */
	public static final byte reverse(byte value) {
		byte returnValue;
		if (SHOULD_REVERSE) {
			returnValue = 0;
			int shift = 0; 
			while (shift < Byte.SIZE) {
				// Each pass moves the lowest remaining bit of value into the result from the
				// right, so 0b00000110 becomes 0b01100000 after eight passes.
				returnValue = (byte)((returnValue << 1) + (value & 1));
				value >>= 1;
				shift++;
			}
		} else {
			returnValue = value;
		}
		return returnValue;
	}
	
	/**
	 * Reverses the bit order of bytes in byte array
	 * @param value byte array
	 * @param offset
	 * @param length
	 */
	public static final void reverse(byte[] value, int offset, int length) {
		if (SHOULD_REVERSE) {
			// Checked only when assertions are enabled. Bytes are rewritten in place.
			assert value != null && value.length >= offset + length;
			for (int i = offset; i < length + offset; i++) {
				value[i] = reverse(value[i]);
			}
		}
	}
	
	public static final void reverse(byte[] value) {
		if (SHOULD_REVERSE) {
			assert value != null && value.length > 0;
			reverse(value, 0, value.length);
		}
	}
}
