package com.drabenix.xquery.fulltext;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;

/**
 * A language of full-text indexing: its identifier ("en"), full name ("English"), which
 * characters make words, how words are normalized and stemmed.
 */
public interface FTLanguage {
	CharArrayReference getDefaultIdentifier();

	CharArrayReference getFullName();

	/** The stemmer, or null when the language has none. */
	FTStemmer getStemmer();

	/** Whether the character belongs to words. */
	boolean isWordCharacter(char c);

	/** Writes the normalized (lower-case) form of the word into the buffer and returns it. */
	CharArrayReference normalize(UnsyncStringBuffer buffer, CharArrayReference word);

	/** Whether text indexed in the other language can be searched in this one. */
	boolean isCompatibleWith(FTLanguage other);
}
