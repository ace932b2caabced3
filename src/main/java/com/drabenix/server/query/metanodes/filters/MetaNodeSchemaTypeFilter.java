/*
 * Filters metanodes by schema type: the node's integer data type is mapped to a BaseAtomicType and
 * tested against the desired atomic type with matches.
 */
package com.drabenix.server.query.metanodes.filters;

import com.drabenix.xquery.common.MetaNode;
import com.drabenix.xquery.compile.types.AtomicType;
import com.drabenix.xquery.compile.types.BaseAtomicType;

public class MetaNodeSchemaTypeFilter implements MetaNodeFilter {

	private final AtomicType m_desiredSchemaType;

	public MetaNodeSchemaTypeFilter(final AtomicType desiredSchemaType) {
		m_desiredSchemaType = desiredSchemaType;
	}

	/* (non-Javadoc)
	 * @see com.drabenix.server.query.metanodes.filters.MetaNodeFilter#passesFilter(com.drabenix.xquery.common.MetaNode)
	 */
	public boolean passesFilter(final MetaNode metaNode) {
		// A null desired type lets every node through without reading its data type.
		return (m_desiredSchemaType == null) || BaseAtomicType.getBaseAtomicType(metaNode.getDataType()).matches(m_desiredSchemaType, false);
	}

}
