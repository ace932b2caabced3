package com.drabenix.xquery.common;

import com.drabenix.error.TLException;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;

import java.util.Set;

/**
 * Security context kept with a stored procedure: the rights it runs with.
 */
public interface AccessControlContext {
	/** Fails unless the context grants the permission on the resource. */
	void verify(QueryRuntime runtime, String permission, String resource) throws TLException;

	boolean isPrivileged(String action) throws TLException;

	void enterPrivileged(QueryRuntime runtime, String action) throws TLException;

	void exitPrivileged(QueryRuntime runtime, String action) throws TLException;

	/** Writes the context as XML. */
	void save(QueryRuntime runtime, OutputSequence output, int depth) throws TLException;

	/** The sink the saved XML is read back from. */
	OutputSequence load(QueryRuntime runtime) throws TLException;

	AccessControlContext newPrivilegedContext(QueryRuntime runtime, String action, Set<String> users, Set<String> groups)
		throws TLException;

	void refresh() throws TLException;
}
