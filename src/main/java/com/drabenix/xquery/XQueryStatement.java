package com.drabenix.xquery;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.OutputSequence;

/**
 * A query made by the {@link XQueryEngine}: transient (made, run once, closed), prepared (kept by
 * the engine under its unique id until closed) or stored (read from the procedure manager).
 * Preparing parses and analyses the text; executing evaluates it against a query context and
 * pushes the result items into an output sequence.
 */
public interface XQueryStatement {

	/** Parses and analyses the query in the engine's default version. */
	void prepare(QueryContext context) throws TLException;

	/** Parses and analyses the query in the version the mask selects (see {@link XQueryVersion}). */
	void prepare(QueryContext context, long versionMask) throws TLException;

	/** Runs the query; see {@link #execute(QueryContext, OutputSequence, long)}. */
	boolean execute(QueryContext context, OutputSequence output) throws TLException;

	/**
	 * Runs the query (preparing it first when needed) and stores the result into the output,
	 * which is completed at the end.
	 *
	 * @return true when the work may be committed, false when it must be rolled back (an error
	 *         was reported while the query went on)
	 */
	boolean execute(QueryContext context, OutputSequence output, long versionMask) throws TLException;

	boolean isPrepared();

	/** The id a prepared statement is retrieved by. */
	CharArrayReference getUniqueId();

	/** Releases the statement; a prepared statement is dropped from the engine's cache. */
	void close() throws TLException;
}
