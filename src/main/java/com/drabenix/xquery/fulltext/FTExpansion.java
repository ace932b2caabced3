package com.drabenix.xquery.fulltext;

import com.drabenix.error.TLException;
import com.drabenix.xquery.QueryRuntime;

import java.util.Iterator;

/**
 * A source of the words a search term stands for (the term with the words sharing its stem, for
 * instance).
 */
public interface FTExpansion {
	/** The term and the words it expands to. */
	Iterator<Word> expand(QueryRuntime runtime, FTComparator comparator, Word term) throws TLException;
}
