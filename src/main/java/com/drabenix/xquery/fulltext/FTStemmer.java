package com.drabenix.xquery.fulltext;

import com.drabenix.util.CharArrayReference;

/**
 * Reduces words to their stems.
 */
public interface FTStemmer {
	CharArrayReference stem(FTComparator comparator, CharArrayReference word);
}
