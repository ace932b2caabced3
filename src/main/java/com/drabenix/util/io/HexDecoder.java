package com.drabenix.util.io;

import com.drabenix.util.ByteArrayReference;
import com.drabenix.util.UnsyncByteBuffer;

/**
 * Decodes hexadecimal text (either case) into bytes. The text may arrive in several {@link #decode} calls;
 * {@link #end()} checks that no half byte is left over.
 */
public class HexDecoder {

	private final UnsyncByteBuffer m_bytes = new UnsyncByteBuffer();
	private int m_pending = -1;

	/** @throws IllegalArgumentException at a character that is not a hexadecimal digit */
	public void decode(char[] chars, int offset, int length) {
		for (int i = offset; i < offset + length; i++) {
			int digit = Character.digit(chars[i], 16);
			if (digit < 0)
				throw new IllegalArgumentException("not a hexadecimal digit: '" + chars[i] + "'");
			if (m_pending < 0) {
				m_pending = digit;
			} else {
				m_bytes.append((byte) (m_pending << 4 | digit));
				m_pending = -1;
			}
		}
	}

	/** @throws IllegalArgumentException if an odd number of digits was decoded */
	public void end() {
		if (m_pending >= 0)
			throw new IllegalArgumentException("odd number of hexadecimal digits");
	}

	/** The decoded bytes. */
	public ByteArrayReference getEncodedCharacters() {
		return m_bytes;
	}
}
