/*
 * Multi-field stream for child contexts that adds one-node lookahead. peekContext pulls the next
 * context from the base stream into a private node and keeps it. The following nextContext hands
 * out that node instead of reading again. reset, refresh and close drop any pending peeked node,
 * so a stale one is never returned after repositioning. stream() uses streamChildContextMulti.
 */
package com.drabenix.xquery.tlx.streaming.character.multi;

import com.drabenix.error.TLException;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.SchemaIterator;
import com.drabenix.xquery.tlx.Node;
import com.drabenix.xquery.tlx.SequenceProfile;

public class MultiChildContextStream extends AbstractMultiStream
{
    /**
     * Holds the peeked context and is meaningful only while m_isPeekValid is true.
     */
    private final Node  m_peek;
    private boolean     m_isPeekValid;

    public MultiChildContextStream( SequenceProfile sequenceProfile, SchemaIterator schemaIterator )
    {
        super( sequenceProfile, schemaIterator );

        m_peek = new Node( m_tlxQueryState );
        m_isPeekValid = false;
        // This call reaches the override below, so the peek node is also marked complete, like
        // every other context node.
        initialize( m_tlxQueryState.getQueryRuntime(), m_peek );
    }

    @Override
    public final void initialize( QueryRuntime queryRuntime, Node contextNode )
    {
        super.initialize( queryRuntime, contextNode );
        // Every node initialized through this stream is marked complete after the base
        // initialization.
        contextNode.m_isComplete = true;
    }

    @Override
    public final boolean nextContext( Node contextNode ) throws TLException
    {
        assert contextNode != null : "ElementContextStream::nextContext(): node is null.";

        boolean isNextContext = false;

        if ( m_isPeekValid )
        {
            // The peeked node is copied out and released, so the next call reads from the base
            // stream again.
            contextNode.assume( m_peek );
            m_peek.release();
            m_isPeekValid = false;
            isNextContext = true;
        }
        else
        {
            isNextContext = super.nextContext( contextNode );
        }
        return isNextContext;
    }

    @Override
    public final boolean peekContext( Node contextNode ) throws TLException
    {
        boolean isPeekContext = true;

        if ( m_isPeekValid )
        {
            // Repeated peeks return the same buffered node without advancing the base stream.
            contextNode.assume( m_peek );
        }
        else if ( super.nextContext( m_peek ) )
        {
            // The base stream has already advanced, so the node must be kept until nextContext
            // takes it.
            m_isPeekValid = true;
            contextNode.assume( m_peek );
        }
        else
        {
            isPeekContext = false;
        }
        return isPeekContext;
    }

    @Override
    public final void reset( Node contextNode ) throws TLException
    {
        super.reset( contextNode );

        // A peeked node belongs to the old position and is discarded.
        if ( m_isPeekValid )
        {
            m_peek.release();
            m_isPeekValid = false;
        }
    }

    @Override
    public final void refresh() throws TLException
    {
        super.refresh();

        if ( m_isPeekValid )
        {
            // Refreshing also invalidates the lookahead, for the same reason as reset.
            m_peek.release();
            m_isPeekValid = false;
        }
    }

    @Override
    public final void close()
    {
        super.close();
        m_peek.release();
        m_isPeekValid = false;
    }

    @Override
    protected final boolean stream( int maxSize ) throws TLException
    {
        int updated = m_result.streamChildContextMulti( m_token, m_mark, m_array, m_offset, maxSize, m_streamProfile );

        return ( updated >= 0 );
    }
}
