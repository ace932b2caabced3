/*
 * Filters metanodes by data type: the node's integer data type is turned into a BaseAtomicType and
 * tested against the desired atomic type with matches.
 */
package com.drabenix.server.query.metanodes.filters;

import com.drabenix.xquery.common.MetaNode;
import com.drabenix.xquery.compile.types.AtomicType;
import com.drabenix.xquery.compile.types.BaseAtomicType;

public class MetaNodeElementTypeFilter implements MetaNodeFilter {

	private final AtomicType m_desiredElementType;

	public MetaNodeElementTypeFilter(final AtomicType desiredElementType) {
		m_desiredElementType = desiredElementType;
	}

	/* (non-Javadoc)
	 * @see com.drabenix.server.query.metanodes.filters.MetaNodeFilter#passesFilter(com.drabenix.xquery.common.MetaNode)
	 */
	public boolean passesFilter(final MetaNode metaNode) {
		// A null desired type disables the filter, and the node's data type is then never read.
		return (m_desiredElementType == null) || BaseAtomicType.getBaseAtomicType(metaNode.getDataType()).matches(m_desiredElementType, false);
	}

}
