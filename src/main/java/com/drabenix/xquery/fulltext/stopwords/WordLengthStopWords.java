package com.drabenix.xquery.fulltext.stopwords;

import com.drabenix.xquery.fulltext.FTComparator;
import com.drabenix.xquery.fulltext.Word;

/**
 * The words shorter than a minimum or longer than a maximum length (a negative minimum: none).
 */
public class WordLengthStopWords implements FTStopWords {
	private final int m_minimum;
	private final int m_maximum;

	public WordLengthStopWords(int minimum, int maximum) {
		m_minimum = minimum;
		m_maximum = maximum;
	}

	public boolean contains(FTComparator comparator, Word word) {
		final int length = word.getBasis().length();
		return length < m_minimum || length > m_maximum;
	}
}
