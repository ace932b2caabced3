package com.drabenix.server.collections.discovery;

import com.drabenix.xquery.QueryRuntime;

import java.util.Iterator;

/*
** This interface defines an API implemented by objects that iterate over index lists.
** 
*/
public interface IndexList {

	/**
	 * Each call yields the indexes as IndexInfo items for the given runtime.
	 */
	public Iterator<IndexInfo> indexes (QueryRuntime runtime);

}
