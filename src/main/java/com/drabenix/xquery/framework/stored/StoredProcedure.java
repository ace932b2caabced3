package com.drabenix.xquery.framework.stored;

import com.drabenix.error.TLException;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.common.AccessControlContext;

/**
 * A stored query (XQueryEngine.retrieveStoredQuery): its text with the access control context it
 * runs under, stored as one document.
 */
public interface StoredProcedure {
	/** The access control context, or null when none is set. */
	AccessControlContext getAccessControlContext();

	void setAccessControlContext(AccessControlContext context);

	/** Writes the procedure's document. */
	void store(OutputSequence output) throws TLException;
}
