package com.drabenix.server.dsa.tlx.writernodes;

import com.drabenix.server.dsa.tlx.NodeWriteContext;
import com.drabenix.xml.io.StoreException;
import com.drabenix.xml.parser.nodes.CommentMetaNode;

/**
 * NodeWriter object for writing out comment data.
 * 
 */
public class CommentWriterNode extends WriterNode
{
    private CommentMetaNode m_wrappedNode;
    private int m_fieldNumber;

    /**
     * Constructs a NodeWriter which operates in the given NodeWriteContext.
     * 
     * @param context
     *            The NodeWriteContext in which this NodeWriter will operate.
     */
    public CommentWriterNode( NodeWriteContext context )
    {
        super( context );
    }

    /**
     * Initializes this NodeWriter with the treelet data that should be
     * wrapped, as well as stored with.
     * 
     * @param wrappedNode
     *            CommentMetaNode which contains the treelet data that this
     *            WriterNode should store.
     */
    public void initialize( CommentMetaNode wrappedNode, int fieldNumber )
    {
        m_wrappedNode = wrappedNode;
        m_fieldNumber = fieldNumber;
    }

    public void setNextChunk( CommentMetaNode wrappedNode )
    {
        // A new chunk is accepted only while the current one is unfinished.
        assert( !m_wrappedNode.isComplete() );
        m_wrappedNode = wrappedNode;
    }

    /**
     * Writes out the comment token contained by this CommentWriterNode.
     * Full buffers are written out as they fill; the rest is written once
     * the comment is complete.
     * 
     * @throws StoreException
     *             For any errors that occur during the store process.
     */
    public void writeNode() throws StoreException
    {
        int offset = m_wrappedNode.getValue().getOffset();
        int length = m_wrappedNode.getValue().getLength();
        int len = writeToContentBuffer( m_wrappedNode.getValue(),
                                        offset,
                                        length );

        // The number of characters in the chunk will more than likely not equal
        // the length of the array.  We have to check and make sure that
        // that last buffer was flushed and the new array is pointing at the
        // correct offset.

        while( isContentBufferFull() )
        {
            storeEntry( false );

            clearContentBuffer();
            len += writeToContentBuffer( m_wrappedNode.getValue(),                   offset + len,
                                         length - len );
        }

        // Only a complete comment stores the final entry. An incomplete chunk leaves its remainder
        // buffered.
        if( m_wrappedNode.isComplete() )
        {
            storeEntry( true );
            clearContentBuffer();
        }
    }

    private void storeEntry( boolean isLastChunk ) throws StoreException
    {
        // Field 3 stores a junk entry of node type 8 with no flags. Any other field stores a user
        // entry of node type 8 with no type, prefix or quote value.
        if( m_fieldNumber == 3 )
        {
            storeJunkEntryToDisk( 8,
                                  0,
                                  m_wrappedNode.getDepth(),
                                  getDataLength(), 0 );
        }
        else
        {
            storeUserEntryToDisk( m_fieldNumber,
                                  8,
                                  0,
                                  m_wrappedNode.getDepth(),
                                  getDataLength(),
                                  null,
                                  0,
                                  isLastChunk );
        }
    }

}
