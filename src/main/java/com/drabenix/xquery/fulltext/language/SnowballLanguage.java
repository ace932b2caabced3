/*
 * Pairs an identifier and a full name with a Snowball stemmer found by reflection from the full
 * name. Words are letters and digits, normalize lowercases them, and two languages are compatible
 * when their full names match.
 */
package com.drabenix.xquery.fulltext.language;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xquery.fulltext.FTComparator;
import com.drabenix.xquery.fulltext.FTLanguage;
import com.drabenix.xquery.fulltext.FTStemmer;

import org.tartarus.snowball.SnowballProgram;

/**
 * A language whose words are letters and digits, normalized to lower case and stemmed by the
 * Snowball stemmer of its name ("English" uses org.tartarus.snowball.ext.EnglishStemmer).
 */
public class SnowballLanguage implements FTLanguage, FTStemmer {
	private final CharArrayReference m_identifier;
	private final CharArrayReference m_fullName;
	private final SnowballProgram m_stemmer;

	public SnowballLanguage(String identifier, String fullName) {
		m_identifier = new CharString(identifier);
		m_fullName = new CharString(fullName);
		SnowballProgram stemmer;
		try {
			// For example, "French" loads org.tartarus.snowball.ext.FrenchStemmer; a missing class
			// or constructor leaves the stemmer null.
			stemmer = (SnowballProgram)Class.forName("org.tartarus.snowball.ext." + fullName + "Stemmer").getDeclaredConstructor().newInstance();
		}
		catch (ReflectiveOperationException e) {
			stemmer = null;
		}
		m_stemmer = stemmer;
	}

	public CharArrayReference getDefaultIdentifier() {
		return m_identifier;
	}

	public CharArrayReference getFullName() {
		return m_fullName;
	}

	public FTStemmer getStemmer() {
		// Returns null when no stemmer class was found, so callers can tell that stemming is
		// unavailable.
		return m_stemmer == null ? null : this;
	}

	public CharArrayReference stem(FTComparator comparator, CharArrayReference word) {
		// The one stemmer object keeps the current word between setCurrent, stem and getCurrent,
		// so concurrent calls must not interleave.
		synchronized (m_stemmer) {
			m_stemmer.setCurrent(word.toString());
			m_stemmer.stem();
			return new CharString(m_stemmer.getCurrent());
		}
	}

	public boolean isWordCharacter(char c) {
		return Character.isLetterOrDigit(c);
	}

	public CharArrayReference normalize(UnsyncStringBuffer buffer, CharArrayReference word) {
		buffer.clear();
		for (int i = 0; i < word.length(); i++)
			buffer.append(Character.toLowerCase(word.charAt(i)));
		// Returns the caller's buffer itself, cleared first, so the next normalize into the same
		// buffer replaces this result.
		return buffer;
	}

	public boolean isCompatibleWith(FTLanguage other) {
		// Identifiers are ignored: only full names count.
		return other != null && m_fullName.toString().equals(other.getFullName().toString());
	}
}
