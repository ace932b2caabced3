package com.drabenix.xquery.io;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;

/**
 * Producer of virtual content (admin lists, sessions, procedure results): it writes its items as
 * OutputSequence events. An aggregated provider writes everything in one provide call (each
 * document started by storeDocument); any other is read lazily, one document per provide, while
 * next() answers true, getDocumentURI naming the current one.
 */
public interface OutputSequenceProvider {
	void provide(QueryRuntime runtime, OutputSequence output) throws TLException;

	/** Moves to the next document; false at the end. */
	boolean next(QueryRuntime runtime) throws TLException;

	boolean isAggregated();

	/** The URI of the current document, or null. */
	CharArrayReference getDocumentURI() throws TLException;

	void release() throws TLException;
}
