/*
 * Defines how a filter selector is obtained for an internal entry id within a query runtime.
 */
package com.drabenix.server.query;

import com.drabenix.error.TLException;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.tlx.filter.FilterSelector;

public interface FilterSelectorBuilder {

	public abstract FilterSelector getFilterSelector(QueryRuntime runtime,
			InternalEntryId id) throws TLException;

}
