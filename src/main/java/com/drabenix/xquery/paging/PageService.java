package com.drabenix.xquery.paging;

import com.drabenix.error.TLException;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;

/**
 * Result paging: keeps a query's results so a client can fetch them a page at a time.
 */
public interface PageService {
	/** The sink the results of a paged query are kept in, under the given id. */
	OutputSequence open(QueryRuntime runtime, String resultId) throws TLException;

	/** Writes items [first, first + count) of the kept results into the output. */
	void page(QueryRuntime runtime, String resultId, int first, int count, OutputSequence output) throws TLException;

	void close(QueryRuntime runtime, String resultId) throws TLException;
}
