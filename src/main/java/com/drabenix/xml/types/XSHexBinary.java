/*
 * Converts xs:hexBinary between text made of hex digit pairs and a byte array, and writes
 * upper-case digits when formatting.
 */
package com.drabenix.xml.types;

import com.drabenix.util.xml.DataTypes;

/**
 * xs:hexBinary; canonical form in upper-case digits.
 */
public class XSHexBinary extends AbstractBinary {

	private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

	public int getTypeId() {
		return DataTypes.HEX_BINARY;
	}

	protected Object parse(String lexical) {
		// Odd lengths and non-hex characters are rejected, and an empty string gives an empty
		// array.
		if (lexical.length() % 2 != 0 || !lexical.matches("[0-9a-fA-F]*"))
			throw new IllegalArgumentException("invalid xs:hexBinary: " + lexical);
		byte[] bytes = new byte[lexical.length() / 2];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) Integer.parseInt(lexical.substring(2 * i, 2 * i + 2), 16);
		return bytes;
	}

	protected String format(Object value) {
		byte[] bytes = (byte[]) value;
		char[] chars = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			// The mask drops sign extension, so byte -1 gives "FF".
			chars[2 * i] = DIGITS[(bytes[i] >> 4) & 0xF];
			chars[2 * i + 1] = DIGITS[bytes[i] & 0xF];
		}
		return new String(chars);
	}
}
