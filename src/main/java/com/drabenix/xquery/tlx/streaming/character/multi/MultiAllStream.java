/*
 * Streams all content below each context node. A nested context stream finds the context nodes: a
 * child-context or element-context multi stream, or one the caller supplies. For each context node
 * this stream records the start index and depth, and stream() asks the result to stream everything
 * from there. create() builds the nested stream and associates it with MixedCanonicalForm, so it
 * must run before contexts are fetched. The recorded index is consumed by one stream call and
 * cleared afterwards.
 */
package com.drabenix.xquery.tlx.streaming.character.multi;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.NodeTypes;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.SchemaIterator;
import com.drabenix.xquery.tlx.Node;
import com.drabenix.xquery.tlx.NodeIndex;
import com.drabenix.xquery.tlx.SequenceProfile;
import com.drabenix.xquery.tlx.canonical.MixedCanonicalForm;
import com.drabenix.xquery.tlx.streaming.AbstractCharacterStream;
import com.drabenix.xquery.tlx.streaming.NativeStream;

public class MultiAllStream extends AbstractCharacterStream
{
    /**
     * Supplies the context nodes; initialize, peekContext, refresh, reset and close are forwarded
     * to it.
     */
    private final NativeStream    m_contextStream;
    /**
     * Start index passed to streamAll; it is set in mark and cleared after each stream call.
     */
    private final NodeIndex       m_contextIndex;
    /**
     * Depth of the current context node, passed to streamAll together with the start index.
     */
    private int                   m_contextDepth;

    public MultiAllStream( SequenceProfile sequenceProfile, SchemaIterator schemaIterator )
    {
        this( sequenceProfile, schemaIterator, false );
    }

    /**
     * When childContextStream is true the contexts come from a child-context stream, otherwise
     * from an element-context stream, both built from the same schema iterator.
     */
    public MultiAllStream( SequenceProfile sequenceProfile, SchemaIterator schemaIterator, boolean childContextStream )
    {
        super( sequenceProfile );

        assert schemaIterator != null : "MultiAllStream(): schemaIterator is null.";

        m_contextStream = childContextStream ? new MultiChildContextStream( sequenceProfile, schemaIterator ) :
                                               new MultiElementContextStream( sequenceProfile, schemaIterator );
        
        m_contextIndex = new NodeIndex();
    }

    public MultiAllStream( SequenceProfile sequenceProfile, SchemaIterator schemaIterator, NativeStream contextStream )
    {
        super( sequenceProfile );

        assert schemaIterator != null : "MultiAllStream(): schemaIterator is null.";
        assert contextStream != null  : "MultiAllStream(): contextStream is null.";

        m_contextStream = contextStream;
        m_contextIndex = new NodeIndex();
    }

    @Override
    public final void create() throws TLException
    {
        // This stream's own token is a plain token, not a multi token built from field numbers as
        // in the AbstractMultiStream subclasses.
        m_token = m_result.createToken( -1 );
        m_contextStream.create();
        // The nested stream is associated only after its create call has run.
        m_contextStream.associate( MixedCanonicalForm.getInstance() );
    }

    @Override
    public final void initialize( QueryRuntime queryRuntime, Node contextNode )
    {
        m_contextStream.initialize( queryRuntime, contextNode );
    }

    @Override
    public final boolean nextContext( Node contextNode ) throws TLException
    {
        boolean isNextContext = false;

        if ( m_contextStream.nextContext( contextNode ) )
        {
            // The start index depends on the node kind: a node that is neither an element nor a
            // document starts at its own index, while elements and documents take the index the
            // data model supplies through setNextIndex.
            if ( !NodeTypes.isElementOrDocument( contextNode.m_nodeType ) )
            {
                m_localIndex.assume( contextNode.m_index );
            }
            else
            {
                m_dataModel.setNextIndex( contextNode, m_localIndex );
            }

            // mark copies the local index into both m_mark and m_contextIndex; the depth is stored
            // next so stream() has both values.
            mark( m_localIndex );
            m_contextDepth = contextNode.m_depth;
            isNextContext = true;
        }
        return isNextContext;
    }

    @Override
    public final boolean peekContext( Node contextNode ) throws TLException
    {
        return m_contextStream.peekContext( contextNode );
    }

    @Override
    public final boolean nextNode( Node node ) throws TLException
    {
        return super.nextNodeImpl( node, false );
    }

    @Override
    public final void mark( NodeIndex nodeIndex ) throws TLException
    {
        // The base state is refreshed before the new mark is stored, so whatever the refresh
        // resets cannot undo the mark.
        super.refresh();
        m_mark.assume( nodeIndex );
        m_contextIndex.assume( nodeIndex );
    }

    @Override
    public final void refresh() throws TLException
    {
        // The nested stream is refreshed before the base state.
        m_contextStream.refresh();
        super.refresh();
    }

    @Override
    public final void reset( Node contextNode ) throws TLException
    {
        m_contextStream.reset( contextNode );
        super.reset( contextNode );
    }

    @Override
    public final void resetContent( Node contextNode ) throws TLException
    {
        // Unlike nextContext, this always takes the start from the data model, whatever the node
        // kind.
        m_dataModel.setNextIndex( contextNode, m_localIndex );
        mark( m_localIndex );
    }

    @Override
    public final void close()
    {
        m_contextStream.close();
        super.close();
    }

    @Override
    protected final boolean stream( int maxSize ) throws TLException
    {
        // A negative result counts as nothing more streamed; zero or more counts as success.
        int updated = m_result.streamAll( m_token, m_contextIndex, m_contextDepth, m_array, m_offset, maxSize, m_streamProfile );

        // Clearing here means a later stream call does not reuse this start unless mark sets it
        // again.
        m_contextIndex.clear();
        return ( updated >= 0 );
    }
}
