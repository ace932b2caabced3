package com.drabenix.xquery.fulltext;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.metadata.NodeLocation;
import com.drabenix.xquery.semantic.SemanticConsumer;

import java.util.Date;

/**
 * Receives the tokenised text of the documents being indexed: per document, its words with their
 * positions, sentence and paragraph starts, and what is known of the document.
 */
public interface FullTextListener extends SemanticConsumer {
	void beginDocument(QueryRuntime runtime, CharArrayReference uri, PropertyAccessor properties) throws TLException;

	/** Starts a document known by its id. */
	void beginDocument(CharArrayReference id) throws TLException;

	void endDocument() throws TLException;

	/** A word (not a stop word) at its position in the document. */
	void notifyOfWord(int position, Word word) throws TLException;

	/** The next word starts a sentence. */
	void notifyOfSentence() throws TLException;

	/** The next word starts a paragraph. */
	void notifyOfParagraph() throws TLException;

	/** A paragraph (or, when not a paragraph, a sentence) ends at the location. */
	void markParagraphBoundary(boolean isParagraph, NodeLocation location) throws TLException;

	void setTitle(CharArrayReference title);

	void setFileType(CharArrayReference fileType);

	void setDomain(CharArrayReference domain);

	void setLastModifiedDate(Date lastModifiedDate);
}
