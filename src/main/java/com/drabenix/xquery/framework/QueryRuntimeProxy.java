package com.drabenix.xquery.framework;

import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.DelegatingQueryRuntime;
import com.drabenix.xquery.generic.GenericQueriable;

/**
 * The runtime of one query execution over a shared runtime: everything is the shared runtime's
 * except, once isolated, the queriable of the query's constructed and virtual content.
 */
public class QueryRuntimeProxy extends DelegatingQueryRuntime {
	private Queriable m_virtualQueriable;

	public QueryRuntimeProxy(QueryRuntime runtime) {
		super(runtime);
	}

	/** Gives this runtime a virtual queriable of its own; returns this runtime. */
	public QueryRuntime isolateVirtualQueriable() {
		m_virtualQueriable = new GenericQueriable(CharArrayReference.NULL_REFERENCE);
		return this;
	}

	@Override
	public Queriable getVirtualQueriable() {
		return m_virtualQueriable != null ? m_virtualQueriable : super.getVirtualQueriable();
	}
}
