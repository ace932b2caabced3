package com.drabenix.xquery.fulltext.stopwords;

import com.drabenix.xquery.fulltext.FTComparator;
import com.drabenix.xquery.fulltext.Word;

/**
 * Words that are not indexed or searched.
 */
public interface FTStopWords {
	boolean contains(FTComparator comparator, Word word);
}
