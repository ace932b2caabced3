package com.drabenix.xquery.compile;

import com.drabenix.xquery.common.MetaNode;

/**
 * A reference to a node of a collection's schema summary (a MetaNode) as a path reaches it: the
 * node and the reference of the step before it.
 */
public class MetaReference {

	private final MetaReference m_parent;
	private final MetaNode m_metaNode;

	public MetaReference(MetaNode metaNode) {
		this(null, metaNode);
	}

	public MetaReference(MetaReference parent, MetaNode metaNode) {
		m_parent = parent;
		m_metaNode = metaNode;
	}

	public MetaNode getMetaNode() {
		return m_metaNode;
	}

	/** The handle of the schema node (0 for the root). */
	public int getHandle() {
		return m_metaNode == null ? 0 : m_metaNode.getHandle();
	}

	/** The reference of the step before, or null. */
	public MetaReference getParent() {
		return m_parent;
	}
}
