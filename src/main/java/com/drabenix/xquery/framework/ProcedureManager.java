package com.drabenix.xquery.framework;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.InputSequence;

/**
 * Store of stored procedures (named query texts with the security context they run under).
 */
public interface ProcedureManager {
	/** Whether the caller may manage stored procedures. */
	boolean checkPermission(QueryRuntime runtime) throws TLException;

	/** The stored procedure document, or an empty sequence. */
	InputSequence getStoredProcedure(QueryRuntime runtime, CharArrayReference name) throws TLException;

	InputSequence listStoredProcedures(QueryRuntime runtime) throws TLException;

	/** The sink a new procedure document is written to. */
	OutputSequence createStoredProcedure(QueryRuntime runtime, CharArrayReference name) throws TLException;

	/** The sink replacing an existing procedure document. */
	OutputSequence updateStoredProcedure(QueryRuntime runtime, CharArrayReference name) throws TLException;

	boolean dropStoredProcedure(QueryRuntime runtime, CharArrayReference name) throws TLException;

	boolean storedProcedureExists(QueryRuntime runtime, CharArrayReference name) throws TLException;

	/** The URI of the procedure's document. */
	CharArrayReference getProcedureURI(CharSequence name) throws TLException;
}
