package com.drabenix.xquery.fulltext;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.UnsyncStringBuffer;

/**
 * A word of text or of a search, reused from one word to the next: its basis (the word), its stem
 * once stemmed, and the break that tells what the word starts. Words are equal when their bases
 * are.
 */
public class Word {
	private final TextBreak m_textBreak;
	private final UnsyncStringBuffer m_basis = new UnsyncStringBuffer();
	private final UnsyncStringBuffer m_stem = new UnsyncStringBuffer();
	private boolean m_stemmed;

	public Word() {
		this((TextBreak)null);
	}

	public Word(TextBreak textBreak) {
		m_textBreak = textBreak;
	}

	public Word(String text) {
		this((TextBreak)null);
		assume(new CharString(text));
	}

	public CharArrayReference getBasis() {
		return m_basis;
	}

	/** The stem of the word once stemmed, else null. */
	public CharArrayReference getStemmed() {
		return m_stemmed ? m_stem : null;
	}

	/** Takes the text as the word (copied). */
	public void assume(CharArrayReference text) {
		m_basis.clear();
		if (text != null)
			m_basis.append(text);
		m_stemmed = false;
	}

	/** Stems the word. */
	public void stem(FTComparator comparator, FTStemmer stemmer) {
		final CharArrayReference stem = stemmer.stem(comparator, m_basis);
		m_stem.clear();
		m_stem.append(stem != null ? stem : m_basis);
		m_stemmed = true;
	}

	/** Whether the word holds a wildcard ('*' or '?'). */
	public boolean isWildcard() {
		for (int i = 0; i < m_basis.length(); i++)
			if (m_basis.charAt(i) == '*' || m_basis.charAt(i) == '?')
				return true;
		return false;
	}

	/** The shape of the word: "wildcard", "numeric", "alphabetic" or "alphanumeric". */
	public CharArrayReference describeArchetype() {
		boolean letters = false, digits = false;
		for (int i = 0; i < m_basis.length(); i++) {
			letters |= Character.isLetter(m_basis.charAt(i));
			digits |= Character.isDigit(m_basis.charAt(i));
		}
		return new CharString(isWildcard() ? "wildcard" : !letters ? "numeric" : digits ? "alphanumeric" : "alphabetic");
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Word && ((Word)other).m_basis.toString().equals(m_basis.toString());
	}

	@Override
	public int hashCode() {
		return m_basis.toString().hashCode();
	}

	@Override
	public String toString() {
		return m_basis.toString();
	}
}
