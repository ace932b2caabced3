package com.drabenix.xquery.streaming.filter;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.PropertyAccessor;

/**
 * Decides which streamed documents a sequence reads.
 */
public abstract class AbstractStreamFilter {
	protected AbstractStreamFilter() {}

	/** Whether the document of that URI, with those properties, is read. */
	public abstract boolean accepts(CharArrayReference documentURI, PropertyAccessor properties) throws TLException;
}
