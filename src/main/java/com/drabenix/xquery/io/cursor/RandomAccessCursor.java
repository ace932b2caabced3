package com.drabenix.xquery.io.cursor;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;

/**
 * A sequence over a collection that can be positioned on any of its documents.
 */
public interface RandomAccessCursor {
	/** Positions the cursor on the document with that URI (or id). */
	void targetDocument(CharArrayReference uri) throws TLException;
}
