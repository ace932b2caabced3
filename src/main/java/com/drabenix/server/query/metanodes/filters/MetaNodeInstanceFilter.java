package com.drabenix.server.query.metanodes.filters;

import com.drabenix.xquery.common.MetaNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Rejects nodes equal to any registered node. For TLSMetaNode, equals compares handle, depth,
 * name, node type and data type, not identity.
 */
public class MetaNodeInstanceFilter implements MetaNodeFilter {

	private final List m_nodesToReject;

	public MetaNodeInstanceFilter() {
		m_nodesToReject = new ArrayList();
	}

	/**
	 * Add a MetaNode instance to the list of MetaNodes to reject by this filter.
	 * @param metaNode The MetaNode to reject. May not be <code>null</code>.
	 */
	public void addMetaNodeToReject(final MetaNode metaNode) {
		assert(metaNode != null);
		m_nodesToReject.add(metaNode);
	}


	/* (non-Javadoc)
	 * @see com.drabenix.server.query.metanodes.filters.MetaNodeFilter#passesFilter(com.drabenix.xquery.common.MetaNode)
	 */
	public boolean passesFilter(final MetaNode metaNode) {
		// Linear search through the list, so cost grows with the number of rejected nodes.
		return !m_nodesToReject.contains(metaNode);
	}

}
