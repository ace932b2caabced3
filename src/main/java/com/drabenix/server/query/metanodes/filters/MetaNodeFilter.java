package com.drabenix.server.query.metanodes.filters;

import com.drabenix.xquery.common.MetaNode;

/**
 * Predicate over MetaNodes. Several can be combined with CompositeMetaNodeFilter, where all must
 * pass.
 */
public interface MetaNodeFilter {

	/**
	 * Receives a MetaNode and returns whether or not it should be included in the query's
	 * result set.
	 * @param metaNode The MetaNode to test for acceptability. May not be <code>null</code>.
	 * @return Returns true if the MetaNode should be included into the result set; else
	 * returns false.
	 */
	public boolean passesFilter(final MetaNode metaNode);

}
