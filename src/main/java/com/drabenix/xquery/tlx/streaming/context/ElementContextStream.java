/*
 * Element context stream that keeps a look-ahead node. After each context is read, m_peek copies
 * it and moves its index to that node's next index, so peekContext can answer without reading the
 * buffer. A MAX index marks an empty peek, and releasePeek sets it at the end of the input, on
 * refresh, reset and close. For reverse axes, reset first searches the streamed range for a record
 * covering the node before restarting from the root.
 */
package com.drabenix.xquery.tlx.streaming.context;

import com.drabenix.error.TLException;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.tlx.Node;
import com.drabenix.xquery.tlx.NodeIndex;
import com.drabenix.xquery.tlx.SequenceProfile;
import com.drabenix.xquery.tlx.TLXMetaNode;

public class ElementContextStream extends AbstractContextStream
{
    private final Node m_peek;


    /**
     * Creates a new ElementContextStream object.
     */
    public ElementContextStream( final SequenceProfile sequenceProfile,
                                 final TLXMetaNode     tlxMetaNode )
    {
        super( sequenceProfile, tlxMetaNode );
        m_peek = new Node( m_tlxQueryState );
        // The peek node receives the meta-node fields once; later assume calls overwrite only what
        // they copy.
        initialize( m_tlxQueryState.getQueryRuntime(), m_peek );
    }


    /**
     * @see com.drabenix.xquery.tlx.streaming.context.AbstractContextStream#initialize(com.drabenix.xquery.QueryRuntime,
     *      com.drabenix.xquery.tlx.Node)
     */
    public final void initialize( final QueryRuntime queryRuntime, final Node node )
    {
        super.initialize( queryRuntime, node );
        node.m_isComplete = true;
    }


    /**
     * Refreshes the stream and then sets the mark.
     *
     * @param mark the nodeIndex of the first node of the context node which will serve as the mark
     */
    public final void mark( final NodeIndex mark ) throws TLException
    {
        try
        {
            refresh();
        }
        catch( Exception e )
        {
            // failures of the refresh are ignored; the mark is set regardless
        }

        // The mark is applied after the refresh, so the refresh does not clear the new mark.
        super.mark( mark );
    }


    public final boolean nextContext( final Node node ) throws TLException
    {
        assert( node != null ) : "ElementContextStream::nextContext(): node is null.";

        final boolean isNext = super.nextContext( node );

        if( isNext )
        {
            m_peek.assume( node );
            // A context spanning index 10 with next index 30 leaves the peek at 30.
            m_peek.setNodeIndex( node.getNextNodeIndex() );
        }
        else
        {
            // At the end of the input the peek is emptied, so peekContext returns false.
            releasePeek();
        }

        return( isNext );
    }


    public final boolean peekContext( final Node node )
    {
        // A MAX index means no look-ahead is held.
        final boolean isPeek = !m_peek.getNodeIndex().isMax();

        if( isPeek )
        {
            node.assume( m_peek );
        }

        return( isPeek );
    }

    public final void reset( final Node node ) throws TLException
    {
        final NodeIndex nodeIndex = node.getNodeIndex();
        final NodeIndex nextIndex = node.getNextNodeIndex();

        // reset nodeIndex
        if( nodeIndex.getIndex() == 0 )
        {
            nodeIndex.clear();
        }

        if( !m_sequenceProfile.isReverseAxis() )
        {
            super.reset( node );
        }
        else
        {
            final NodeIndex rangeFirst = m_streamProfile.getFirstIndex();
            final NodeIndex rangeLast = m_streamProfile.getLastIndex();

            // The buffered range is reused only if it is not empty, begins at or before the node's
            // index and ends at or after its next index.
            if( !m_streamProfile.isEmpty() &&
                    rangeFirst.isBeforeOrEqual( nodeIndex ) && rangeLast.isAfterOrEqual( nextIndex ) )
            {
                m_offset = m_streamProfile.getOffset();
                m_streamed = m_streamProfile.getStreamed();

                // Records are scanned 16 bytes at a time until one's next index reaches the node's
                // next index; if none does, the last record read is used.
                while( m_offset < m_streamProfile.getEndOffset() )
                {
                    readNodeIds( m_node.m_index, m_node.m_nextIndex );

                    if( m_node.m_nextIndex.isAfterOrEqual( nextIndex ) )
                    {
                        break;
                    }

                    m_offset += 16;
                }

                node.setNodeIndex( m_node.m_index );
                node.setNextNodeIndex( m_node.m_nextIndex );
            }
            else
            {
                // If the buffer cannot cover the node, the stream restarts from the root index and
                // marks it.
                refresh();
                mark( m_rootNodeIndex );
                node.setNodeIndex( m_rootNodeIndex );
            }
        }

        // The peek is emptied on every path, since it belonged to the context before the reset.
        releasePeek();
    }


    public final void refresh() throws TLException
    {
        super.refresh();
        releasePeek();
    }


    public final void close()
    {
        super.close();
        releasePeek();
    }


    private void releasePeek()
    {
        m_peek.release();
        // Both indexes are set to MAX so peekContext treats the peek as empty.
        m_peek.setNodeIndex( NodeIndex.MAX );
        m_peek.setNextNodeIndex( NodeIndex.MAX );
    }
}
