/*
 * Accepts every metanode without reading it, so adding it to a filter chain never changes a result
 * set.
 */
package com.drabenix.server.query.metanodes.filters;

import com.drabenix.xquery.common.MetaNode;

public class AllowEverythingMetaNodeFilter implements MetaNodeFilter {

	/**
	 * @see com.drabenix.server.query.metanodes.filters.MetaNodeFilter#passesFilter(com.drabenix.xquery.common.MetaNode)
	 */
	public boolean passesFilter(MetaNode metaNode) {
		return true;
	}

}
