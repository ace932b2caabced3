/*
 * Stores an element as one complete user entry in a single writeNode call, with no chunking and no
 * content written by this class.
 */
package com.drabenix.server.dsa.tlx.writernodes;

import com.drabenix.server.dsa.tlx.NodeWriteContext;
import com.drabenix.server.query.metanodes.TLSMetaNode;
import com.drabenix.xml.io.StoreException;
import com.drabenix.xml.parser.nodes.ElementMetaNode;

public class ElementWriterNode extends WriterNode
{
	private ElementMetaNode m_wrappedNode;
	private int m_userFieldNumber;
	private final boolean m_isDocumentElement;

	public ElementWriterNode( NodeWriteContext context )
	{
		this( context, false );
	}

	protected ElementWriterNode( NodeWriteContext context, boolean documentElement )
	{
		super( context );
		m_isDocumentElement = documentElement;
	}

	public void initialize( ElementMetaNode wrappedNode, int userFieldNumber, TLSMetaNode metaNode )
	{
		m_wrappedNode = wrappedNode;
		m_userFieldNumber = userFieldNumber;
		m_metaNode = metaNode;
		setIsComplete( false );
	}

	private int getElementNodeType()
	{
		int elemType;
		// Set once by the constructor: 9 for the document node, 1 for any other element.
		if( m_isDocumentElement )
		{
			elemType = 9;
		}
		else
		{
			elemType = 1;
		}
		return elemType;
	}

	public void writeNode() throws StoreException
	{
		String prefix = m_wrappedNode.getPrefix() != null? m_wrappedNode.getPrefix().toString() :null;

		// The schema type comes from the typed value's type id. The argument that carries the
		// quote type for attributes carries the nil flag here, 1 when nil.
		storeUserEntryToDisk( m_userFieldNumber,
								getElementNodeType(),
								m_wrappedNode.getTypeAnnotation().getTypedValue().getTypeId(),
								m_wrappedNode.getDepth(),
								getDataLength(),
								prefix,
								m_wrappedNode.isNill() ? 1 : 0,
								true );
		setIsComplete( true );
	}
}
