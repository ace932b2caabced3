package com.drabenix.util;

/**
 * Splits a char array reference at XML white space. With {@code returnDelimiters} the white-space runs
 * are returned as tokens too, so "target  data" gives "target", "  ", "data".
 */
public class CharArrayReferenceTokenizer {

	private final CharArrayReference m_reference;
	private final boolean m_returnDelimiters;
	private int m_position;

	public CharArrayReferenceTokenizer(CharArrayReference reference) {
		this(reference, false);
	}

	public CharArrayReferenceTokenizer(CharArrayReference reference, boolean returnDelimiters) {
		m_reference = reference;
		m_returnDelimiters = returnDelimiters;
	}

	/** The next token, or null when there is none. */
	public CharArrayReference nextToken() {
		int length = m_reference.length();
		if (!m_returnDelimiters)
			m_position = skip(m_position, true);
		if (m_position >= length)
			return null;
		int start = m_position;
		m_position = skip(start, CharacterClasses.isWhitespace(m_reference.charAt(start)));
		return m_reference.getSubSequence(start, m_position);
	}

	/** Everything after the tokens read so far, or null when nothing is left. */
	public CharArrayReference getRemainder() {
		int start = m_position;
		m_position = m_reference.length();
		return start < m_position ? m_reference.getSubSequence(start, m_position) : null;
	}

	/** The index of the first character from {@code index} that is (not) white space as asked. */
	private int skip(int index, boolean whitespace) {
		int length = m_reference.length();
		while (index < length && CharacterClasses.isWhitespace(m_reference.charAt(index)) == whitespace)
			index++;
		return index;
	}
}
