package com.drabenix.xquery.fulltext;

import com.drabenix.xquery.fulltext.language.English;

/**
 * How search words are compared with indexed ones: in a language, with or without stemming.
 */
public class FTComparator {
	/** English, without stemming. */
	public static final FTComparator DEFAULT = new FTComparator(English.getInstance(), false);

	private final FTLanguage m_language;
	private final boolean m_withStemming;

	public FTComparator(FTLanguage language, boolean withStemming) {
		m_language = language;
		m_withStemming = withStemming;
	}

	public FTLanguage getLanguage() {
		return m_language;
	}

	public boolean isWithStemming() {
		return m_withStemming;
	}
}
