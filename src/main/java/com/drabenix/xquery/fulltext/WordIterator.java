package com.drabenix.xquery.fulltext;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.fulltext.language.TokenizerOptions;

/**
 * Splits text into words.
 */
public interface WordIterator {
	void initialize(QueryRuntime runtime, TokenizerOptions options, FTLanguage language) throws TLException;

	/** The next word (valid until the next call), or null; the break tells what the word starts. */
	CharArrayReference next(TextBreak textBreak) throws TLException;
}
