/*
 * Streams the character content of a context by pairing an inner context stream with its own
 * result token. The inner stream is a ContextStepStream built from a MetaNode, or a
 * MultiContextStepStream when a SchemaIterator is given. The inner stream advances the contexts;
 * on each new context this class fills m_mark and m_contextIndex from the node through the data
 * model and records the node's depth, and stream() passes both to the result's streamAll. After a
 * successful stream the context index is saved in m_lastContextIndex and then cleared, so
 * resetContent can restore it. create() must run before streaming because it allocates both
 * tokens.
 */
package com.drabenix.xquery.tlx.streaming.character.singlestep;

import com.drabenix.error.TLException;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.MetaNode;
import com.drabenix.xquery.common.SchemaIterator;
import com.drabenix.xquery.tlx.Node;
import com.drabenix.xquery.tlx.NodeIndex;
import com.drabenix.xquery.tlx.SequenceProfile;
import com.drabenix.xquery.tlx.TLXMetaNode;
import com.drabenix.xquery.tlx.streaming.AbstractCharacterStream;
import com.drabenix.xquery.tlx.streaming.NativeStream;
import com.drabenix.xquery.tlx.streaming.character.multistep.MultiContextStepStream;

public class AllStepStream extends AbstractCharacterStream
{
    private final NativeStream m_contextStream;
    private final int m_contextField;
    private final NodeIndex m_contextIndex;
    private int m_contextDepth;
    private final NodeIndex m_lastContextIndex;

    /**
     * Creates a new AllStepStream object.
     */
    public AllStepStream(final int              step,
                         final SequenceProfile  sequenceProfile,
                         final MetaNode         metaNode )
    {
        super( sequenceProfile );

        assert( metaNode != null ) : "AllStepStream(): metaNode is null.";

        // A handle of 0 takes the document node's field; any other handle requires metaNode to be
        // a TLXMetaNode, or the cast throws ClassCastException.
        m_contextField = ( metaNode.getHandle() == 0 )? m_dataModel.getDocumentNode().getFieldNumber()
                                                      : ((TLXMetaNode)metaNode).getFieldNumber();
        m_contextStream = new ContextStepStream( step, sequenceProfile, metaNode );
        m_contextIndex = new NodeIndex();
        m_lastContextIndex = new NodeIndex();
    }

    /**
     * Creates a new AllStepStream object.
     */
    public AllStepStream( final int             step,
                          final SequenceProfile sequenceProfile,
                          final SchemaIterator  schemaIterator )
    {
        super( sequenceProfile );

        assert( schemaIterator != null ) : "AllStepStream(): schemaIterator is null.";

        m_contextField = m_dataModel.getDocumentNode().getFieldNumber();
        m_contextStream = new MultiContextStepStream( step, sequenceProfile );
        m_contextIndex = new NodeIndex();
        m_lastContextIndex = new NodeIndex();
    }

    public final void create() throws TLException
    {
        m_token = m_result.createToken( m_contextField );
        m_contextStream.create();
    }

    public final void initialize( final QueryRuntime queryRuntime, final Node node )
    {
        m_contextStream.initialize( queryRuntime, node );
    }

    public final boolean nextContext( final Node node ) throws TLException
    {
        if( m_contextStream.nextContext( node ) )
        {
            // The previous context index is saved before it is overwritten, so resetContent can
            // fall back to it.
            m_lastContextIndex.assume( m_contextIndex );
            // The mark and the context index are both filled from the same node, so they start at
            // the same position.
            m_dataModel.setNextIndex( node, m_mark );
            m_dataModel.setNextIndex( node, m_contextIndex );

            // The depth of the current context is passed to streamAll.
            m_contextDepth = node.m_depth;

            return( true );
        }

        return( false );
    }

    public final boolean peekContext( final Node node ) throws TLException
    {
        return( m_contextStream.peekContext( node ) );
    }

    public void mark( final NodeIndex mark ) throws TLException
    {
        m_contextStream.mark( mark );
    }

    public void refresh() throws TLException
    {
        // The inner context stream is refreshed before this stream's own buffer.
        m_contextStream.refresh();
        super.refresh();
    }

    public final void reset( final Node node ) throws TLException
    {
        m_contextStream.reset( node );
        // Resetting the inner stream alone leaves the content position stale, so the content state
        // is rebuilt from the same node.
        resetContent( node );
    }

    public void resetContent( final Node node ) throws TLException
    {
        // The buffer is refreshed, the node's position is loaded into m_localIndex, and that
        // position becomes the mark.
        super.refresh();
        m_dataModel.setNextIndex( node, m_localIndex );
        super.mark( m_localIndex );

        // An index of -1 in m_lastContextIndex makes the local index the context. An index of 0
        // leaves m_contextIndex unchanged. Any other index is restored, so a saved index of 42
        // makes 42 the context again.
        if( m_lastContextIndex.getIndex() == -1 )
        {
            m_contextIndex.assume( m_localIndex );
        }
        else if( m_lastContextIndex.getIndex() != 0 )
        {
            m_contextIndex.assume( m_lastContextIndex );
        }
    }

    public final void close()
    {
        m_contextStream.close();
        super.close();
    }

    public final void blockHeaderOptimizations()
    {
        super.blockHeaderOptimizations();
        m_contextStream.blockHeaderOptimizations();
    }

    protected final boolean stream( final int length ) throws TLException
    {
        // A negative return from streamAll means failure; zero or more means success.
        final boolean success = ( m_result.streamAll( m_token,
                                                     m_contextIndex,
                                                     m_contextDepth,
                                                     m_array,
                                                     m_offset,
                                                     length,
                                                     m_streamProfile ) >= 0 );

        if( success )
        {
            m_lastContextIndex.assume( m_contextIndex );
        }

        // The index is cleared on both outcomes, so only nextContext or resetContent can supply a
        // context for a later stream call.
        m_contextIndex.clear();

        return( success );
    }
}
