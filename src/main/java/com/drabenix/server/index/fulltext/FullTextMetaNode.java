package com.drabenix.server.index.fulltext;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.common.MetaNode;

/**
 * Defines a meta node representing an XML document tree that is to be evaluated
 * against an in-memory full-text index.
 */
public class FullTextMetaNode implements MetaNode
{
	/**
	 * Denotes a node named "in-memory-index" without namespace.
	 */
	public static final QName	IN_MEMORY_INDEX	= new QName(null,
															"in-memory-index");

	private final QName				m_name;

	/**
	 * Constructs a full-text meta node. The node is named "in-memory-index"
	 * only when it represents an in-memory index; otherwise it has no name.
	 * 
	 * @param inMemory
	 *            Indicates whether the model is built as in-memory full text
	 *            index
	 */
	public FullTextMetaNode(boolean inMemory)
	{
		// A non-in-memory node has a null name.
		m_name = inMemory ? IN_MEMORY_INDEX : (QName) null;
	}

	public QName getName()
	{
		return m_name;
	}

	public boolean isComplex()
	{
		return false;
	}

	/**
	 * The setters ignore their argument, so this node always reports no parent, handle 0, depth 0,
	 * type 0 and not complex.
	 */
	public void setComplex(boolean complex)
	{
		return;
	}

	public int getDepth()
	{
		return 0;
	}

	public int getNodeType()
	{
		return 0;
	}

	public int getDataType()
	{
		return 0;
	}

	public CharArrayReference getContentType()
	{
		return (CharArrayReference) null;
	}

	public int getHandle()
	{
		return 0;
	}

	public void setHandle(int handle)
	{
		return;
	}

	public MetaNode getParent()
	{
		return (MetaNode) null;
	}

	public void setParent(MetaNode parent)
	{
		return;
	}

	/**
	 * Child and attribute notifications are ignored; the node has no structure.
	 */
	public void childNotification(int type, MetaNode child)
	{
	}

	public void attributeNotification(int type, MetaNode attribute)
	{
	}
}
