package com.drabenix.xquery.framework;

import com.drabenix.error.TLException;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.operator.Operator;

/**
 * A queriable that gives the optimizer statistics about its documents.
 */
public interface CollectionStatistics extends Queriable {
	/** The number of documents; exact asks for a count rather than an estimate. */
	long getDocumentCount(QueryRuntime runtime, boolean exact) throws TLException;

	/** The number of nodes of a schema node (by index). */
	long getNodeCount(QueryRuntime runtime, int metaNodeIndex) throws TLException;

	/** The number of nodes of a schema node whose values compare with the operands. */
	long getMatchCount(QueryRuntime runtime, int metaNodeIndex, Operator operator, TypedValue[] operands) throws TLException;

	/** When the content last changed (milliseconds since 1970). */
	long getLastUpdateTime(QueryRuntime runtime) throws TLException;
}
