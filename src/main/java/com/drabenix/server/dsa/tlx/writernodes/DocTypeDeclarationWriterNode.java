/*
 * Stores a DOCTYPE declaration as junk entries split into sections. On the first chunk it writes a
 * name section and an external-ID section, then the markup in numbered sections from
 * MARKUPS_SECTION upward. initialize marks the first chunk and setNextChunk clears that mark.
 * m_nextMarkupSection carries the markup numbering from one writeNode call to the next.
 */
package com.drabenix.server.dsa.tlx.writernodes;

import com.drabenix.server.dsa.tlx.NodeWriteContext;
import com.drabenix.xml.io.StoreException;
import com.drabenix.xml.parser.nodes.DocTypeDeclarationMetaNode;

public class DocTypeDeclarationWriterNode extends WriterNode
{
	public static final int ROOT_SECTION = 10;
	public static final int EXTERNALID_SECTION = 20;
	public static final int MARKUPS_SECTION = 30;

	private DocTypeDeclarationMetaNode m_wrappedNode;
	private boolean m_isFirstChunk;
	private int m_nextMarkupSection;

	public DocTypeDeclarationWriterNode( NodeWriteContext context )
	{
		super( context );
	}

	public void initialize( DocTypeDeclarationMetaNode wrappedNode )
	{
		m_wrappedNode = wrappedNode;
		m_isFirstChunk = true;
		m_nextMarkupSection = MARKUPS_SECTION;
		setIsComplete( false );
	}

	public void setNextChunk( DocTypeDeclarationMetaNode wrappedNode )
	{
		assert !m_wrappedNode.isComplete();
		m_wrappedNode = wrappedNode;
		m_isFirstChunk = false;
	}

	public void writeNode() throws StoreException
	{
		if( m_isFirstChunk )
		{
			writeDocTypeName();
			writeDocTypeExternalId();
		}
		writeDocTypeMarkup();
	}

	private void writeDocTypeName() throws StoreException
	{
		writeToContentBuffer( m_wrappedNode.getWhiteSpaceBeforeName(), m_wrappedNode.getWhiteSpaceBeforeName().getOffset(), m_wrappedNode.getWhiteSpaceBeforeName().getLength() );
		writeToContentBuffer( m_wrappedNode.getName(), m_wrappedNode.getName().getOffset(), m_wrappedNode.getName().getLength() );
		// Without an external ID, the whitespace before the markup belongs to the name section;
		// otherwise it is written with the external ID.
		if( m_wrappedNode.getExternalId() == null )
		{
			writeToContentBuffer( m_wrappedNode.getWhiteSpaceBeforeMarkup(), m_wrappedNode.getWhiteSpaceBeforeMarkup().getOffset(), m_wrappedNode.getWhiteSpaceBeforeMarkup().getLength() );
		}
		storeEntry( ROOT_SECTION );
		clearContentBuffer();
	}

	private void writeDocTypeExternalId() throws StoreException
	{
		if( m_wrappedNode.getExternalId() != null )
		{
			writeToContentBuffer( m_wrappedNode.getWhiteSpaceBeforeExternalId(), m_wrappedNode.getWhiteSpaceBeforeExternalId().getOffset(), m_wrappedNode.getWhiteSpaceBeforeExternalId().getLength() );
			writeToContentBuffer( m_wrappedNode.getExternalId(), m_wrappedNode.getExternalId().getOffset(), m_wrappedNode.getExternalId().getLength() );
			writeToContentBuffer( m_wrappedNode.getWhiteSpaceBeforeMarkup(), m_wrappedNode.getWhiteSpaceBeforeMarkup().getOffset(), m_wrappedNode.getWhiteSpaceBeforeMarkup().getLength() );
		}
		// The external-ID section is stored even when there is no external ID, so the first chunk
		// writes both sections either way.
		storeEntry( EXTERNALID_SECTION );
		clearContentBuffer();
	}

	private void writeDocTypeMarkup() throws StoreException
	{
		if (m_wrappedNode.getMarkup() != null) {

			int offset = m_wrappedNode.getMarkup().getOffset();
			int length = m_wrappedNode.getMarkup().getLength();
			int len = writeToContentBuffer( m_wrappedNode.getMarkup(), offset, length );
			// Each full buffer takes the next section number. Example: markup needing two flushes
			// in the first chunk stores sections 30 and 31. If it completes in the next chunk, its
			// last entry is section 32.
			int userFieldNumber = m_nextMarkupSection;
			while( isContentBufferFull() )
			{
				storeEntry( userFieldNumber++ );
				clearContentBuffer();
				len += writeToContentBuffer( m_wrappedNode.getMarkup(), offset + len, length - len );
			}
			m_nextMarkupSection = userFieldNumber;
			if( m_wrappedNode.isComplete() )
			{
				storeEntry( userFieldNumber );
				clearContentBuffer();
				setIsComplete( true );
			}
		} else {
			// With no markup, a single section is stored at MARKUPS_SECTION and the declaration is
			// marked complete.
			storeEntry( MARKUPS_SECTION );
			clearContentBuffer();
			setIsComplete( true );
		}
	}

	private void storeEntry( int userFieldNumber ) throws StoreException
	{
		// The section number goes in the second argument, and depth is passed as 0.
		storeJunkEntryToDisk( 10,
								userFieldNumber,
								0,
								getDataLength(),
								0 );
	}
}
