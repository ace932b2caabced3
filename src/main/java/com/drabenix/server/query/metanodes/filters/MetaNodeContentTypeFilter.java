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
		// Uses the desired value's equals against the node's CharArrayReference, then compares their
		// characters as strings. A node with no content type passes only when the desired type is null.
		if (m_desiredContentType == null) {
			return true;
		}
		final Object contentType = metaNode.getContentType();
		return m_desiredContentType.equals(contentType)
				|| (contentType != null && m_desiredContentType.toString().equals(contentType.toString()));
	}

}
