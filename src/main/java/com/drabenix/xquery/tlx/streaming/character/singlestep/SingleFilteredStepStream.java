/*
 * Streams the nodes produced by a single step token and groups them by context. nextContext
 * records the context node's index and next index as a span, and nextNode returns only nodes
 * inside that span. The first node outside the span is held in m_peek, and the next nextContext
 * call hands it out instead of reading further. refresh drops the span and any held node.
 * nextContext must run before nextNode, which asserts that the span is set.
 */
package com.drabenix.xquery.tlx.streaming.character.singlestep;

import com.drabenix.error.TLException;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.MetaNode;
import com.drabenix.xquery.tlx.Node;
import com.drabenix.xquery.tlx.NodeIndex;
import com.drabenix.xquery.tlx.SequenceProfile;
import com.drabenix.xquery.tlx.streaming.AbstractCharacterStream;

public class SingleFilteredStepStream extends AbstractCharacterStream
{
    private final MetaNode m_metaNode;
    private final int m_stepIndex;
    private final int m_nodeType;
    private final NodeIndex m_contextId;
    private final NodeIndex m_nextContextId;
    private final Node m_peek;
    private boolean m_isPeekValid;

    /**
     * Creates a new SingleFilteredStepStream object.
     */
    public SingleFilteredStepStream( final int             step,
                                     final SequenceProfile sequenceProfile,
                                     final MetaNode        metaNode,
                                     final int             nodeType )
    {
        super( sequenceProfile );

        assert( metaNode != null ) : "SingleFilteredStepStream(): metaNode is null.";

        m_stepIndex = step;
        m_metaNode = metaNode;
        m_nodeType = nodeType;

        // Both span bounds start empty, and the assertions in nextNode depend on this.
        m_contextId = new NodeIndex( -1 );
        m_nextContextId = new NodeIndex( -1 );
        m_peek = new Node( m_tlxQueryState );
        m_isPeekValid = false;
    }

    public final void create() throws TLException
    {
        m_token = m_result.createStepToken( m_stepIndex );
    }

    public final void initialize( final QueryRuntime queryRuntime, final Node node )
    {
        assert( node != null ) : "SingleFilteredStepStream::initialize(): node is null.";

        // Result nodes sit one level below the meta node, so their depth is the meta node's depth
        // plus one.
        node.m_depth = m_metaNode.getDepth() + 1;
        node.m_nodeType = m_nodeType;
    }

    public final void refresh() throws TLException
    {
        super.refresh();

        m_contextId.clear();
        m_nextContextId.clear();

        if( m_isPeekValid )
        {
            // A held node is released on refresh so it cannot be handed out as a context after the
            // stream restarts.
            m_peek.release();
            m_isPeekValid = false;
        }
    }

    public final boolean nextContext( final Node node ) throws TLException
    {
        final boolean isNext;

        // A node held back by nextNode becomes this context without reading the buffer again.
        if( m_isPeekValid )
        {
            node.assume( m_peek );
            m_isPeekValid = false;
            isNext = true;
        }
        else
        {
            isNext = super.nextContext( node );
        }

        if( isNext )
        {
            // The node's index and next index bound the span that nextNode checks against.
            m_contextId.assume( node.m_index );
            m_nextContextId.assume( node.m_nextIndex );
        }

        return( isNext );
    }

    /**
     * Returns the next node inside the current context's span; a node outside it
     * is kept as the peeked next context.
     */
    public final boolean nextNode( final Node node ) throws TLException
    {
        assert !m_contextId.isEmpty() : "SingleFilteredStepStream::nextNode(): m_contextId is -1.";
        assert !m_nextContextId.isEmpty() : "SingleFilteredStepStream::nextNode(): m_contextSpan is -1.";

        boolean isNext = super.nextNode( node );

        // With a span from 10 to 20, a node at 25 lies outside it, so it is kept as the next
        // context and false ends the current context's nodes.
        if( isNext && !node.m_index.isInSpan( m_contextId, m_nextContextId ) )
        {
            m_peek.assume( node );
            m_isPeekValid = true;
            isNext = false;
        }

        return( isNext );
    }

    protected final boolean stream( final int length ) throws TLException
    {
        return( m_result.streamContentByStep( m_token,
                                              m_mark,
                                              m_array,
                                              m_offset,
                                              length,
                                              m_streamProfile ) >= 0 );
    }
}
