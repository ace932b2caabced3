/*
 * Holds stop words in a hash set as lowercased strings of each word's basis; include and contains
 * lowercase the same way, so "The" matches "the".
 */
package com.drabenix.xquery.fulltext.stopwords;

import com.drabenix.xquery.fulltext.FTComparator;
import com.drabenix.xquery.fulltext.Word;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * A set of stop words, compared without case.
 */
public class SmallStopWordsSet implements FTStopWords {
	private final Set<String> m_words = new HashSet<String>();

	public void include(FTComparator comparator, Word word) {
		// Duplicates collapse into one entry; the comparator is not used.
		m_words.add(word.getBasis().toString().toLowerCase(Locale.ROOT));
	}

	public boolean contains(FTComparator comparator, Word word) {
		return m_words.contains(word.getBasis().toString().toLowerCase(Locale.ROOT));
	}
}
