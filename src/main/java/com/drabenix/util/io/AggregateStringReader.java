/*
 * Reads the strings from an iterator back to back as one text, moving to the next string only when
 * the current one is used up.
 */
package com.drabenix.util.io;

import java.io.Reader;
import java.util.Iterator;

/**
 * A reader over several strings read one after the other, as one text.
 */
public class AggregateStringReader extends Reader {

	private final Iterator<String> m_strings;
	private String m_current = "";
	private int m_position;

	public AggregateStringReader(Iterator<String> strings) {
		m_strings = strings;
	}

	public int read(char[] buffer, int offset, int length) {
		if (length == 0)
			return 0;
		// Skips exhausted and empty strings. For "ab", "", "cde", successive reads return 2, then
		// 3, then -1, and never span two strings.
		while (m_position >= m_current.length()) {
			if (!m_strings.hasNext())
				return -1;
			m_current = m_strings.next();
			m_position = 0;
		}
		int count = Math.min(length, m_current.length() - m_position);
		m_current.getChars(m_position, m_position + count, buffer, offset);
		m_position += count;
		return count;
	}

	public void close() {
	}
}
