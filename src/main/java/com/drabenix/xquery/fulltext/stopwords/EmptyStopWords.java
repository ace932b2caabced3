/*
 * A shared stop-word set that matches no word, so nothing is filtered; getInstance returns the one
 * instance made by the private constructor.
 */
package com.drabenix.xquery.fulltext.stopwords;

import com.drabenix.xquery.fulltext.FTComparator;
import com.drabenix.xquery.fulltext.Word;

/**
 * No stop words.
 */
public final class EmptyStopWords implements FTStopWords {
	private static final EmptyStopWords m_instance = new EmptyStopWords();

	private EmptyStopWords() {}

	public static FTStopWords getInstance() {
		return m_instance;
	}

	public boolean contains(FTComparator comparator, Word word) {
		return false;
	}
}
