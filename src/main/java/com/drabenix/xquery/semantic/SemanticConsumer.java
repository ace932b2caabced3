package com.drabenix.xquery.semantic;

import com.drabenix.error.TLException;

/**
 * Receives the meaning found in a document as it is read: the information and its value (text,
 * hyperlink, property...).
 */
public interface SemanticConsumer {
	/** Whether the consumer wants the information at all. */
	boolean isOfInterest(SemanticInfo info);

	void onSemanticInfo(SemanticInfo info, Object value) throws TLException;
}
