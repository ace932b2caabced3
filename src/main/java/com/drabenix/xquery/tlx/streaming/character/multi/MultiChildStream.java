/*
 * Merges two inner streams into one sequence of contexts in document order. Per the constructor
 * docs, one stream holds text and attributes and the other holds elements and comments. Each
 * stream's next context is buffered in its own node, and nextContext returns whichever has the
 * earlier index. m_isContent records which stream supplied the last context, and nextNode and
 * resetContent route by it. create, initialize, associate, mark, refresh, close and
 * blockHeaderOptimizations are forwarded to both streams.
 */
package com.drabenix.xquery.tlx.streaming.character.multi;

import com.drabenix.error.TLException;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.tlx.Node;
import com.drabenix.xquery.tlx.NodeIndex;
import com.drabenix.xquery.tlx.SequenceProfile;
import com.drabenix.xquery.tlx.canonical.CanonicalData;
import com.drabenix.xquery.tlx.streaming.AbstractNativeStream;
import com.drabenix.xquery.tlx.streaming.NativeStream;

/**
 * The <code>MultiChildStream</code> class produces streams multi children contents.
 * 
 *
 */
public class MultiChildStream extends AbstractNativeStream
{
    private final NativeStream  m_contentStream;
    private final NativeStream  m_childStream;
    /**
     * True when the last returned context came from the content stream; it starts false, so before
     * any context nextNode reads the child stream.
     */
    private boolean             m_isContent;
    /**
     * m_isContentSaved and m_isChildSaved are true while m_content and m_child hold a context that
     * was read but not yet returned.
     */
    private boolean             m_isContentSaved;
    private boolean             m_isChildSaved;
    private final Node          m_content;
    private final Node          m_child;
    /**
     * Scratch index that lets reset keep the content stream's reset position after the child
     * stream reuses contextNode.
     */
    private final NodeIndex     m_localIndex;

    /**
     * Constructor for a <code>MultiChildStream</code> object.
     * 
     * @param sequenceProfile
     *          - the instance of <code>SequenceProfile</code> containing query data
     * @param contentStream
     *          - an unordered <code>NativeStream</code> containing text and attributes
     * @param childStream
     *          - an unordered <code>NativeStream</code> containing elements and comments
     */
    public MultiChildStream( SequenceProfile sequenceProfile, NativeStream contentStream, NativeStream childStream )
    {
        super( sequenceProfile );

        assert contentStream != null : "ContentStream(): contentStream is null.";
        assert childStream != null   : "ContentStream(): childStream is null.";

        m_contentStream = contentStream;
        m_childStream   = childStream;
        m_content       = new Node( m_tlxQueryState );
        m_child         = new Node( m_tlxQueryState );
        m_localIndex    = new NodeIndex();
    }

    @Override
    public final void create() throws TLException
    {
        m_contentStream.create();
        m_childStream.create();
    }

    @Override
    public final void initialize( QueryRuntime queryRuntime, Node contextNode )
    {
        // The inner streams are initialized with the private buffer nodes; the contextNode
        // argument is not used.
        m_contentStream.initialize( queryRuntime, m_content );
        m_childStream.initialize( queryRuntime, m_child );
    }

    @Override
    public final void associate( CanonicalData canonicalForm )
    {
        m_contentStream.associate( canonicalForm );
        m_childStream.associate( canonicalForm );
    }

    @Override
    public final void mark( NodeIndex nodeIndex ) throws TLException
    {
        m_contentStream.mark( nodeIndex );
        m_childStream.mark( nodeIndex );
    }

    @Override
    public final boolean nextContext( Node contextNode ) throws TLException
    {
        boolean isNextContext = true;

        // Only an empty slot is refilled, so a context that lost the previous comparison is kept
        // for this call.
        if ( !m_isContentSaved )
        {
            m_isContentSaved = m_contentStream.nextContext( m_content );
        }
        if ( !m_isChildSaved )
        {
            m_isChildSaved = m_childStream.nextContext( m_child );
        }
        if ( m_isContentSaved && m_isChildSaved )
        {
            // A tie goes to the child. For example, content at 5 and child at 7 returns the
            // content; the child stays saved, and the next call reads only the content stream.
            if ( m_content.m_index.isBefore( m_child.m_index ) )
            {
                contextNode.assume( m_content );
                m_isContentSaved = false;
                m_isContent = true;
            }
            else
            {
                contextNode.assume( m_child );
                m_isChildSaved = false;
                m_isContent = false;
            }
        }
        else if ( m_isContentSaved )
        {
            contextNode.assume( m_content );
            m_isContentSaved = false;
            m_isContent = true;
        }
        else if ( m_isChildSaved )
        {
            contextNode.assume( m_child );
            m_isChildSaved = false;
            m_isContent = false;
        }
        else
        {
            // Both inner streams are exhausted and nothing is buffered.
            isNextContext = false;
        }
        return isNextContext;
    }

    @Override
    public final boolean peekContext( Node contextNode ) throws TLException
    {
        boolean isPeekContext = true;

        // Peek fills empty slots without marking them saved, so the inner streams do not advance
        // and repeated peeks agree.
        boolean isContentSaved = ( m_isContentSaved || m_contentStream.peekContext( m_content ) );
        boolean isChildSaved   = ( m_isChildSaved || m_childStream.peekContext( m_child ) );

        // The same ordering rule as nextContext is applied, with ties going to the child, so a
        // peek matches the following next.
        if ( isContentSaved && isChildSaved )
        {
            if ( m_content.m_index.isBefore( m_child.m_index ) )
            {
                contextNode.assume( m_content );
            }
            else
            {
                contextNode.assume( m_child );
            }
        }
        else if ( isContentSaved )
        {
            contextNode.assume( m_content );
        }
        else if ( isChildSaved )
        {
            contextNode.assume( m_child );
        }
        else
        {
            isPeekContext = false;
        }
        return isPeekContext;
    }

    @Override
    public final boolean nextNode( Node node ) throws TLException
    {
        boolean isNextNode = false;

        // Content contexts yield no nodes from this stream; only child contexts are expanded,
        // through the child stream.
        if ( m_isContent )
        {
            isNextNode = false;
        }
        else
        {
            isNextNode = m_childStream.nextNode( node );
        }
        return isNextNode;
    }

    public final void reset( Node contextNode ) throws TLException
    {
        m_contentStream.reset( contextNode );
        // The content stream's reset position is copied via m_localIndex before the child stream's
        // reset can overwrite contextNode.
        NodeIndex reset1 = m_localIndex.assume( contextNode.m_index );

        m_childStream.reset( contextNode );
        NodeIndex reset2 = contextNode.m_index;

        // Buffered contexts are dropped so the next nextContext reads both streams from their
        // reset positions.
        m_content.release();
        m_child.release();
        m_isContentSaved = false;
        m_isChildSaved = false;

        // contextNode ends at the earlier of the two reset positions; a tie takes the child
        // stream's position.
        if ( reset1.isBefore( reset2 ) )
        {
            contextNode.setNodeIndex( reset1 );
        }
        else
        {
            contextNode.setNodeIndex( reset2 );
        }
    }

    @Override
    public final void resetContent( Node contextNode ) throws TLException
    {
        // The call goes to whichever stream supplied the last context.
        if ( m_isContent )
        {
            m_contentStream.resetContent( contextNode );
        }
        else
        {
            m_childStream.resetContent( contextNode );
        }
    }

    @Override
    public final void refresh() throws TLException
    {
        m_contentStream.refresh();
        m_childStream.refresh();
    }

    @Override
    public final void close()
    {
        m_contentStream.close();
        m_childStream.close();
        m_content.release();
        m_child.release();
    }

    @Override
    public final void blockHeaderOptimizations()
    {
        m_contentStream.blockHeaderOptimizations();
        m_childStream.blockHeaderOptimizations();
    }
}
