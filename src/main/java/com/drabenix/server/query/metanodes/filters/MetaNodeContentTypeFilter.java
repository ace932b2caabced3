package com.drabenix.server.query.metanodes.filters;

import com.drabenix.xquery.common.MetaNode;

/**
 * Accepts nodes whose content type equals the desired one. A null desired type accepts everything.
 */
public class MetaNodeContentTypeFilter implements MetaNodeFilter {

	private final CharSequence m_desiredContentType;

	public MetaNodeContentTypeFilter(final CharSequence desiredContentType) {
		m_desiredContentType = desiredContentType;
	}


	/* (non-Javadoc)
	 * @see com.drabenix.server.query.metanodes.filters.MetaNodeFilter#passesFilter(com.drabenix.xquery.common.MetaNode)
	 */
	public boolean passesFilter(final MetaNode metaNode) {
		// Uses the desired value's equals against the node's CharArrayReference. A node with no
		// content type passes only when the desired type is null.
		return (m_desiredContentType == null) || m_desiredContentType.equals(metaNode.getContentType());
	}

}
