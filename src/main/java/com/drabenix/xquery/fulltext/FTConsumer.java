package com.drabenix.xquery.fulltext;

import com.drabenix.error.TLException;
import com.drabenix.xquery.fulltext.quality.FTQualityModel;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.metadata.NodeLocation;
import com.drabenix.xquery.semantic.SemanticConsumer;

/**
 * Receives the text a full-text model extracts from a document, in pieces, with the word,
 * sentence and paragraph boundaries between them.
 */
public interface FTConsumer extends SemanticConsumer {
	/** Text in a language (null: the default) starts at the location (or null). */
	void beginPlainText(FTLanguage language, NodeLocation location) throws TLException;

	void endPlainText() throws TLException;

	/** Appends text of the given quality. */
	void assign(CharArrayReference text, FTQualityModel.Type type) throws TLException;

	/** The text before and after do not join into one word. */
	void markWordBoundary() throws TLException;

	/** A paragraph (or, when not a paragraph, a sentence) ends at the location (or null). */
	void markParagraphBoundary(boolean isParagraph, NodeLocation location) throws TLException;
}
