/*
 * Writes a CDATA section as user entries, flushing the content buffer each time it fills and
 * writing a last entry when the wrapped node reports completion.
 */
package com.drabenix.server.dsa.tlx.writernodes;

import com.drabenix.server.dsa.tlx.NodeWriteContext;
import com.drabenix.xml.io.StoreException;
import com.drabenix.xml.parser.nodes.CDataMetaNode;

public class CDataWriterNode extends WriterNode
{
	private CDataMetaNode m_wrappedNode;
	private int m_userFieldNumber;

	public CDataWriterNode( NodeWriteContext context )
	{
		super( context );
	}

	/**
	 * Unlike the attribute and element writers, this takes no meta node, so m_metaNode is left as
	 * the base class holds it.
	 */
	public void initialize( CDataMetaNode wrappedNode, int userFieldNumber )
	{
		m_wrappedNode = wrappedNode;
		m_userFieldNumber = userFieldNumber;
		setIsComplete( false );
	}

	public void setNextChunk( CDataMetaNode wrappedNode )
	{
		assert !isComplete();

		m_wrappedNode = wrappedNode;
	}

	public void writeNode() throws StoreException
	{
		int offset = m_wrappedNode.getValue().getOffset();
		int length = m_wrappedNode.getValue().getLength();
		int len = writeToContentBuffer( m_wrappedNode.getValue(), offset, length );
		while( isContentBufferFull() )
		{
			// CDATA entries carry a schema type of 0, no prefix and no quote type. Only the last
			// flag differs from the final store below.
			storeUserEntryToDisk( m_userFieldNumber,
									4,
									0,
									m_wrappedNode.getDepth(),
									getDataLength(),
									null,
									0,
									false );
			clearContentBuffer();
			len += writeToContentBuffer( m_wrappedNode.getValue(), offset + len, length - len );
		}
		if( m_wrappedNode.isComplete() )
		{
			storeUserEntryToDisk( m_userFieldNumber,
									4,
									0,
									m_wrappedNode.getDepth(),
									getDataLength(),
									null,
									0,
									true );
			setIsComplete( true );
			clearContentBuffer();
		}
	}
}
