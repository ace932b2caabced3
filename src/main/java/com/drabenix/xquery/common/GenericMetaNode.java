/*
 * Stores a schema node's fields as given, with handle, parent, content type and complexity open to
 * change after construction. Depth is recomputed on each call by walking the parent chain. Any
 * child or attribute notification marks the node complex, whatever kind code is passed.
 */
package com.drabenix.xquery.common;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;

/**
 * A plain MetaNode record, as a schema definition built from the documents read creates them.
 */
public class GenericMetaNode implements MetaNode {
	private int m_handle;
	private final QName m_name;
	private final int m_nodeType;
	private final int m_dataType;
	private MetaNode m_parent;
	/**
	 * Starts false and changes only through setComplex or a notification.
	 */
	private boolean m_complex;
	private CharArrayReference m_contentType;

	public GenericMetaNode(int handle, QName name, int nodeType, int dataType, MetaNode parent) {
		m_handle = handle;
		m_name = name;
		m_nodeType = nodeType;
		m_dataType = dataType;
		m_parent = parent;
	}

	public QName getName() { return m_name; }
	public boolean isComplex() { return m_complex; }
	public void setComplex(boolean complex) { m_complex = complex; }
	/**
	 * Example: a node with no parent has depth -1, its child 0 and a grandchild 1. Because nothing
	 * is cached, setParent changes the depth of the whole subtree at once.
	 */
	public int getDepth() { return m_parent == null ? -1 : m_parent.getDepth() + 1; }
	public int getNodeType() { return m_nodeType; }
	public int getDataType() { return m_dataType; }
	public CharArrayReference getContentType() { return m_contentType; }
	public void setContentType(CharArrayReference contentType) { m_contentType = contentType; }
	public int getHandle() { return m_handle; }
	public void setHandle(int handle) { m_handle = handle; }
	public MetaNode getParent() { return m_parent; }
	public void setParent(MetaNode parent) { m_parent = parent; }

	/** A node with element or attribute children is complex. */
	public void childNotification(int type, MetaNode child) { m_complex = true; }
	public void attributeNotification(int type, MetaNode attribute) { m_complex = true; }
}
