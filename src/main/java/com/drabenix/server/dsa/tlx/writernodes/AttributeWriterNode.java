/*
 * Streams an attribute value into the content buffer and stores it as user entries: one entry per
 * full buffer, and a final one once the attribute is complete. initialize prepares the writer for
 * a new attribute. setNextChunk swaps in each later chunk of the same value, and writeNode runs
 * once per chunk. The protected accessors let subclasses reuse the node and field number.
 */
package com.drabenix.server.dsa.tlx.writernodes;

import com.drabenix.server.dsa.tlx.NodeWriteContext;
import com.drabenix.server.query.metanodes.TLSMetaNode;
import com.drabenix.xml.io.StoreException;
import com.drabenix.xml.parser.nodes.AttributeMetaNode;

public class AttributeWriterNode extends WriterNode
{
	private AttributeMetaNode m_wrappedNode;
	private int m_userFieldNumber;

	public AttributeWriterNode( NodeWriteContext context )
	{
		super( context );
	}

	protected int getUserFieldNumber()
	{
		return m_userFieldNumber;
	}

	protected void setUserFieldNumber( int userFieldNumber )
	{
		m_userFieldNumber = userFieldNumber;
	}

	protected AttributeMetaNode getAttributeMetaNode()
	{
		return m_wrappedNode;
	}

	protected void setAttributeMetaNode( AttributeMetaNode wrappedNode )
	{
		m_wrappedNode = wrappedNode;
	}

	/**
	 * Resets the completion flag so the writer can be reused for the next attribute. setNextChunk
	 * asserts on that flag.
	 */
	public void initialize( AttributeMetaNode wrappedNode, int userFieldNumber, TLSMetaNode metaNode )
	{
		m_wrappedNode = wrappedNode;
		m_userFieldNumber = userFieldNumber;
		m_metaNode = metaNode;
		setIsComplete( false );
	}

	public void setNextChunk( AttributeMetaNode wrappedNode )
	{
		assert !isComplete();
		m_wrappedNode = wrappedNode;
	}

	public void writeNode() throws StoreException
	{
		int offset = m_wrappedNode.getValue().getOffset();
		int length = m_wrappedNode.getValue().getLength();
		// len counts the characters taken from this chunk, so each refill after a flush resumes at
		// offset + len. Characters left in a buffer that is not full wait for a later chunk or for
		// the final store.
		int len = writeToContentBuffer( m_wrappedNode.getValue(), offset, length );
		while( isContentBufferFull() )
		{
			String prefix = m_wrappedNode.getPrefix() != null ? m_wrappedNode.getPrefix().toString() : null;
			storeUserEntryToDisk( m_userFieldNumber,
									2,
									m_wrappedNode.getTypeAnnotation().getBasicType(),
									m_wrappedNode.getDepth(),
									getDataLength(),
									prefix,
									getQuoteType( m_wrappedNode.getQuoteType() ),
									false );

			clearContentBuffer();
			len += writeToContentBuffer( m_wrappedNode.getValue(), offset + len, length - len );
		}
		if( m_wrappedNode.isComplete() )
		{
			String prefix = m_wrappedNode.getPrefix() != null ? m_wrappedNode.getPrefix().toString() : null;
			storeUserEntryToDisk( m_userFieldNumber,
									2,
									m_wrappedNode.getTypeAnnotation().getBasicType(),
									m_wrappedNode.getDepth(),
									getDataLength(),
									prefix,
									getQuoteType( m_wrappedNode.getQuoteType() ),
									true );
			setIsComplete( true );
			clearContentBuffer();
		}
	}
}
