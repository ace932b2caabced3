/*
 * Multi-field stream for element contexts with one-node lookahead. peekContext reads the next
 * context from the base stream into a private node and keeps it until nextContext returns it.
 * reset, refresh and close drop a pending peeked node so it cannot outlive a repositioning.
 * stream() calls streamContextMulti, as MultiContextStream does.
 */
package com.drabenix.xquery.tlx.streaming.character.multi;

import com.drabenix.error.TLException;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.SchemaIterator;
import com.drabenix.xquery.tlx.Node;
import com.drabenix.xquery.tlx.SequenceProfile;

public class MultiElementContextStream extends AbstractMultiStream
{
    /**
     * Buffered lookahead context; valid only while m_isPeekValid is true.
     */
    private final Node   m_peek;
    private boolean      m_isPeekValid;

    public MultiElementContextStream( SequenceProfile sequenceProfile, SchemaIterator schemaIterator )
    {
        super( sequenceProfile, schemaIterator );

        m_peek = new Node( m_tlxQueryState );
        m_isPeekValid = false;
        // This call goes through the override below, so the peek node is also marked complete.
        initialize( m_tlxQueryState.getQueryRuntime(), m_peek );
    }

    @Override
    public final void initialize( QueryRuntime queryRuntime, Node contextNode )
    {
        super.initialize( queryRuntime, contextNode );
        // Every node initialized here is marked complete after the base initialization runs.
        contextNode.m_isComplete = true;
    }

    @Override
    public final boolean nextContext( Node contextNode ) throws TLException
    {
        assert contextNode != null : "MultiElementContextStream::nextContext(): node is null.";

        boolean isNextContext = true;

        if ( m_isPeekValid )
        {
            // The buffered node is handed out and released, so later calls read from the base
            // stream again.
            contextNode.assume( m_peek );
            m_peek.release();
            m_isPeekValid = false;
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
            // Peeking again returns the same buffered node without advancing the base stream.
            contextNode.assume( m_peek );
        }
        else if ( super.nextContext( m_peek ) )
        {
            // The base stream has moved on, so the node must stay buffered until nextContext takes
            // it.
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

        if ( m_isPeekValid )
        {
            // After repositioning, the buffered node no longer follows the current position and is
            // dropped.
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
            // Refreshing invalidates the lookahead in the same way as reset.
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
        int updated = m_result.streamContextMulti( m_token, 1, m_mark, m_array, m_offset, maxSize, m_streamProfile );

        return ( updated >= 0 );
    }
}
