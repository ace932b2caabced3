/*
 * Wraps a language and adds '*' and '?' as word characters, so search text such as "colo?r" stays
 * one word; every other method delegates to the wrapped language unchanged.
 */
package com.drabenix.xquery.fulltext.wildcard;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xquery.fulltext.FTLanguage;
import com.drabenix.xquery.fulltext.FTStemmer;

/**
 * A language whose words may also hold the wildcards '*' and '?' (for search text).
 */
public class WildcardAmendedLanguage implements FTLanguage {
	private final FTLanguage m_language;

	public WildcardAmendedLanguage(FTLanguage language) {
		m_language = language;
	}

	public boolean isWordCharacter(char c) {
		// The wildcards are checked first; the wrapped language decides all other characters.
		return c == '*' || c == '?' || m_language.isWordCharacter(c);
	}

	public CharArrayReference getDefaultIdentifier() { return m_language.getDefaultIdentifier(); }
	public CharArrayReference getFullName() { return m_language.getFullName(); }
	public FTStemmer getStemmer() { return m_language.getStemmer(); }
	public CharArrayReference normalize(UnsyncStringBuffer buffer, CharArrayReference word) { return m_language.normalize(buffer, word); }
	/**
	 * Compatibility is decided by the wrapped language.
	 */
	public boolean isCompatibleWith(FTLanguage other) { return m_language.isCompatibleWith(other); }
}
