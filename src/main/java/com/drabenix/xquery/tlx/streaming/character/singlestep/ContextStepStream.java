/*
 * Context stream for a single path step. It creates its token from the step index rather than from
 * a field, and it streams with streamContextByStep from the current mark instead of filtering by
 * node type. After the base setup, initialize marks each context node complete; peeking and header
 * reading come from AbstractContextStream.
 */
package com.drabenix.xquery.tlx.streaming.character.singlestep;

import com.drabenix.error.TLException;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.MetaNode;
import com.drabenix.xquery.tlx.Node;
import com.drabenix.xquery.tlx.SequenceProfile;
import com.drabenix.xquery.tlx.streaming.context.AbstractContextStream;

public class ContextStepStream extends AbstractContextStream
{
    private final int m_stepIndex;


    /**
     * Creates a new ContextStepStream object.
     */
    public ContextStepStream( final int             step,
                              final SequenceProfile sequenceProfile,
                              final MetaNode        metaNode )
    {
        super( sequenceProfile, metaNode );

        m_stepIndex = step;
    }


    public final void create() throws TLException
    {
        // The field-based token of the base class is replaced by a token for the step number held
        // in m_stepIndex.
        m_token = m_result.createStepToken( m_stepIndex );
    }


    public final void initialize( final QueryRuntime queryRuntime,
                                  final Node         node )
    {
        super.initialize( queryRuntime, node );
        node.m_isComplete = true;
    }


    protected final boolean stream( final int length ) throws TLException
    {
        // A negative return signals failure. Unlike the base class, no node type is sent, because
        // the step token selects the nodes.
        return( m_result.streamContextByStep( m_token,
                                              m_mark,
                                              m_array,
                                              m_offset,
                                              length,
                                              m_streamProfile ) >= 0 );
    }
}
