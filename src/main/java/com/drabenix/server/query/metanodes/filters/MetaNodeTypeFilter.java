/*
 * Accepts a metanode only when its node type was registered through addAllowedNodeType; the
 * allowed types are kept as bits in a BitVector.
 */
package com.drabenix.server.query.metanodes.filters;

import com.drabenix.util.BitVector;
import com.drabenix.xquery.common.MetaNode;

public class MetaNodeTypeFilter implements MetaNodeFilter {

	private final BitVector m_acceptableNodeTypes;

	public MetaNodeTypeFilter() {
		m_acceptableNodeTypes = new BitVector();
	}

	public void addAllowedNodeType(final int nodeType) {
		m_acceptableNodeTypes.set(nodeType);
	}

	/* (non-Javadoc)
	 * @see com.drabenix.server.query.metanodes.filters.MetaNodeFilter#passesFilter(com.drabenix.xquery.common.MetaNode)
	 */
	public boolean passesFilter(final MetaNode metaNode) {
		// The node type is used directly as the bit position in the vector.
		return m_acceptableNodeTypes.test(metaNode.getNodeType());
	}

}
