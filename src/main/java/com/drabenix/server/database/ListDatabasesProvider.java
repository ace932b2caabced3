/*
 * Supplies the list of databases as one aggregated result. provide runs the stored procedure that
 * retrieves databases with meta data, writes its output through DatabaseListOutputSequence into
 * the caller's sequence, and then completes that sequence. next and getDocumentURI throw
 * UnsupportedOperationException, so this provider is only used through provide.
 */
package com.drabenix.server.database;

import com.drabenix.error.TLException;
import com.drabenix.server.io.NoSetCompleteOutputSequenceDecorator;
import com.drabenix.server.query.storedprocedures.RetrieveDatabasesWithMetaDataProcedure;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.OutputSequenceProvider;

public class ListDatabasesProvider implements OutputSequenceProvider
{
	public boolean isAggregated()
	{
		// Reporting true tells callers to use provide instead of iterating with next.
		return true;
	}

	public boolean next(QueryRuntime processContext) throws TLException
	{
		throw new UnsupportedOperationException();
	}

	public CharArrayReference getDocumentURI() throws TLException
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * provide keeps no state between calls, so there is nothing to release.
	 */
	public void release() throws TLException
	{}

	/**
	 * @see com.drabenix.xquery.io.OutputSequenceProvider#provide(com.drabenix.xquery.QueryRuntime, com.drabenix.xml.io.OutputSequence)
	 */
	public void provide(QueryRuntime processContext, OutputSequence outputSequence) throws TLException
	{
		assert(outputSequence != null);
		
		// The procedure writes into the filter. The filter forwards to the decorator, which wraps
		// the caller's sequence.
		DatabaseListOutputSequence listDatabasesOutputSequence = new DatabaseListOutputSequence(new NoSetCompleteOutputSequenceDecorator(outputSequence));
		(new RetrieveDatabasesWithMetaDataProcedure()).execute(processContext, listDatabasesOutputSequence);

		// The caller's sequence is completed directly here, once, after the whole procedure has
		// run.
		outputSequence.setComplete();
	}
}
