package com.drabenix.xquery.join;

import com.drabenix.error.TLException;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.LoadOptions;

/**
 * A queriable that can evaluate joins with another one itself.
 */
public interface JoinCompatible extends Queriable {
	boolean isCompatible(JoinCompatible other);

	/** Its document joined with the master sequence. */
	InputSequence joinDocument(InputSequence master, QueryRuntime runtime, LoadOptions options) throws TLException;

	/** Its collection joined with the master sequence. */
	InputSequence joinCollection(InputSequence master, QueryRuntime runtime, LoadOptions options) throws TLException;
}
