package com.drabenix.xquery.streaming;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xquery.QueryRuntime;

import java.io.InputStream;

/**
 * Describes a stream a document is parsed from: its URIs, how to open and close it, and the
 * document's properties.
 */
public interface StreamDescriptor extends PropertyAccessor {
	/** The URI the document is known by. */
	CharArrayReference getDocumentURI();

	/** The URI the stream is actually read from. */
	CharArrayReference getOriginatingURI();

	InputStream getStream(QueryRuntime runtime) throws TLException;

	void close(InputStream stream) throws TLException;

	/** A descriptor of the same stream for another reader; stateful keeps this one's state. */
	StreamDescriptor newInstance(QueryRuntime runtime, boolean stateful);

	/** True when the stream is known to hold well-formed XML (no checks needed). */
	boolean isWellFormed();
}
