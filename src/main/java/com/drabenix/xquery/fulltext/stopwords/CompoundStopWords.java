/*
 * A word is a stop word when any part contains it; with no parts, no word is.
 */
package com.drabenix.xquery.fulltext.stopwords;

import com.drabenix.xquery.fulltext.FTComparator;
import com.drabenix.xquery.fulltext.Word;

/**
 * The stop words of any of several sets.
 */
public class CompoundStopWords implements FTStopWords {
	private final FTStopWords[] m_parts;

	public CompoundStopWords(FTStopWords[] parts) {
		// Copied so that later changes to the caller's array leave the parts unchanged.
		m_parts = parts.clone();
	}

	public boolean contains(FTComparator comparator, Word word) {
		for (FTStopWords part : m_parts)
			if (part.contains(comparator, word))
				return true;
		return false;
	}
}
