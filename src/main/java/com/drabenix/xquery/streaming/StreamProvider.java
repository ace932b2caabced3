package com.drabenix.xquery.streaming;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xquery.QueryRuntime;

/**
 * Supplies the content of a stream as OutputSequence events: one document with the given
 * properties.
 */
public interface StreamProvider {
	void provide(QueryRuntime runtime, OutputSequence output, PropertyAccessor properties) throws TLException;

	CharArrayReference getDocumentURI() throws TLException;
}
