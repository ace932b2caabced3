package com.drabenix.util.io;

import com.drabenix.util.CharacterConstants;

/**
 * Encodes bytes as hexadecimal text, two upper-case digits per byte; several calls append.
 */
public class HexEncoder implements CharacterConstants {

	private final StringBuilder m_text = new StringBuilder();

	public void encode(byte[] bytes, int offset, int length) {
		for (int i = offset; i < offset + length; i++)
			m_text.append(HEX_CHARACTERS[(bytes[i] >> 4) & 0xF]).append(HEX_CHARACTERS[bytes[i] & 0xF]);
	}

	/** The hexadecimal text of all bytes encoded so far, as a String. */
	public Object getEncodedBytes() {
		return m_text.toString();
	}
}
