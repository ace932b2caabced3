package com.drabenix.xquery.fulltext.operand;

import com.drabenix.error.TLException;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.fulltext.FTExpansion;

/**
 * What a full-text search looks for: words or a phrase.
 */
public interface FTOperand {
	/** The operand with its words expanded through the expansion (the words sharing their stems). */
	FTOperand expand(QueryRuntime runtime, FTExpansion expansion, boolean withStemming) throws TLException;

	/**
	 * Writes the operand in the index's search form: 'w', two reserved characters, then the words
	 * (each a length character and the word, those after the first with three reserved characters
	 * before), then "&" and the word count when all words are required; or 'W', two reserved
	 * characters, the word count and the words (each a length character and the word) for a phrase.
	 */
	void encode(UnsyncStringBuffer buffer);

	boolean isWithWildcards();
}
