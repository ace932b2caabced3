/*
 * Writes a namespace attribute the same way as its parent class, flushing a user entry per full
 * content buffer and a final one on completion. It differs in using node type 13 and a prefix
 * taken from the node's local name. Its state is reached through the parent's protected accessors.
 */
package com.drabenix.server.dsa.tlx.writernodes;

import com.drabenix.server.dsa.tlx.NodeWriteContext;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.StoreException;

public class NamespaceWriterNode extends AttributeWriterNode
{

	public NamespaceWriterNode( NodeWriteContext context )
	{
		super( context );
	}

	@Override
	public void writeNode() throws StoreException
	{
		int offset = getAttributeMetaNode().getValue().getOffset();
		int length = getAttributeMetaNode().getValue().getLength();
		int len = writeToContentBuffer( getAttributeMetaNode().getValue(), offset, length );
		while( isContentBufferFull() )
		{
			storeUserEntryToDisk( getUserFieldNumber(),
									13,
									getAttributeMetaNode().getTypeAnnotation().getBasicType(),
									getAttributeMetaNode().getDepth(),
									getDataLength(),
									getPrefix(),
									getQuoteType( getAttributeMetaNode().getQuoteType() ),
									false );

			clearContentBuffer();
			len += writeToContentBuffer( getAttributeMetaNode().getValue(), offset + len, length - len );
		}
		if( getAttributeMetaNode().isComplete() )
		{
			storeUserEntryToDisk( getUserFieldNumber(),
									13,
									getAttributeMetaNode().getTypeAnnotation().getBasicType(),
									getAttributeMetaNode().getDepth(),
									getDataLength(),
									getPrefix(),
									getQuoteType( getAttributeMetaNode().getQuoteType() ),
									true );
			setIsComplete( true );
			clearContentBuffer();
		}
	}

	/**
	 * Returns the local name, not the prefix, when the node has a prefix and a non-empty local
	 * name. Otherwise it returns null, so an unprefixed node or one with an empty local name
	 * stores no prefix.
	 */
	private String getPrefix()
	{
		String prefix = null;
		if( getAttributeMetaNode().getPrefix() != null )
		{
			QName qn = getAttributeMetaNode().getQName();
			if( qn.getLocalName() != null && qn.getLocalName().length() > 0 )
			{
				prefix = qn.getLocalName().toString();
			}
		}
		return prefix;
	}

}
