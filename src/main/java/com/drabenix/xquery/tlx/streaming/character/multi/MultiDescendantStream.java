/*
 * Streams descendant content by walking a nested context stream. For each node that passes a
 * node-type filter, it marks the node's index and depth so stream() can call streamAll from there.
 * The nested stream is a document stream when the profile includes the document root, and a
 * child-context MultiAllStream over the profile's nodes otherwise. On the self axis with the root
 * included, the first matching element is saved and returned again as a separate context that
 * yields no nodes. create() builds and associates the nested stream, so it must run before
 * contexts are read.
 */
package com.drabenix.xquery.tlx.streaming.character.multi;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.NodeTypes;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.AxisTypes;
import com.drabenix.xquery.tlx.Node;
import com.drabenix.xquery.tlx.NodeIndex;
import com.drabenix.xquery.tlx.SequenceProfile;
import com.drabenix.xquery.tlx.canonical.MixedCanonicalForm;
import com.drabenix.xquery.tlx.streaming.AbstractCharacterStream;
import com.drabenix.xquery.tlx.streaming.NativeStream;
import com.drabenix.xquery.tlx.streaming.character.DocumentAllStream;
import com.drabenix.xquery.update.NodeTypeFilter;

/**
 * A stream of descendant node sets for multiple children.
 */
public class MultiDescendantStream extends AbstractCharacterStream
{
    private NodeTypeFilter  m_filter;
    private NativeStream    m_contextStream;
    private NodeIndex       m_contextIndex;
    private int             m_contextDepth;
    /**
     * False until the nested stream's first context is read; after that, nodes are pulled with
     * nextNode instead of nextContext.
     */
    private boolean         m_contextCalled;
    private boolean         m_includeSelf;
    /**
     * Starts from the profile and is cleared once the saved root has been returned, which stops
     * any further root saving.
     */
    private boolean         m_isRootIncluded;
    /**
     * Copy of the root element waiting to be returned by the next nextContext call; null when none
     * is pending.
     */
    private Node            m_rootNode;
    /**
     * Set when the saved root is returned, so the next nextNode reports no nodes exactly once.
     */
    private boolean         m_isNoContent;

    public MultiDescendantStream( SequenceProfile sequenceProfile )
    {
        // Default filter excludes node types 9, 0, 2 and 13
        this( sequenceProfile, new NodeTypeFilter( new int[]{ 9, 0, 2, 13 },
                                                    NodeTypeFilter.FilterType.EXCLUDE ) );
    }

    public MultiDescendantStream( SequenceProfile sequenceProfile, NodeTypeFilter filter )
    {
        super( sequenceProfile );

        assert filter != null : "MultiDescendantStream::<init>: filter is null";

        m_isRootIncluded = sequenceProfile.isDocumentRootIncluded();
        m_contextStream  = m_isRootIncluded ? new DocumentAllStream( sequenceProfile ) :
                                              new MultiAllStream( sequenceProfile, sequenceProfile.getNodes(), true );
        m_filter = filter;
        m_contextIndex = new NodeIndex();
        m_contextIndex.clear();
        m_contextCalled = false;
        m_includeSelf = AxisTypes.isSelfAxis( sequenceProfile.getAxis() );
    }

    @Override
    public void create() throws TLException
    {
        m_token = m_result.createToken( -1 );
        m_contextStream.create();
        m_contextStream.associate( MixedCanonicalForm.getInstance() );
    }

    @Override
    public void initialize( QueryRuntime queryRuntime, Node contextNode )
    {
        m_contextStream.initialize( queryRuntime, contextNode );
    }

    @Override
    public boolean nextContext( Node contextNode ) throws TLException
    {
        // Without the self axis or the root, the first nested context is consumed without being
        // returned. The loop below then starts with that context's nodes via nextNode, rather than
        // with the context itself.
        if ( !m_contextCalled && !m_includeSelf && !m_isRootIncluded )
        {
            m_contextCalled = true;
            m_contextStream.nextContext( contextNode );
        }
        // A saved root is returned on the call after the one that found it.
        if ( m_rootNode != null )
        {
            contextNode.assume( m_rootNode );
            m_rootNode = null;
            m_isRootIncluded = false;
            m_isNoContent = true;
            return true;
        }

        boolean moreNodes = false;

        // Each pass reads either the first context or the next node, and nodes rejected by the
        // filter are skipped.
        while( ( moreNodes = ( m_contextCalled ? m_contextStream.nextNode( contextNode ) :
                                                 m_contextStream.nextContext( contextNode ) ) ) )
        {
            m_contextCalled = true;
            // Index and depth are recorded before filtering because the filter takes them as
            // input.
            m_contextIndex.assume( contextNode.m_index );
            m_contextDepth = contextNode.m_depth;

            if ( !m_filter.filter( m_contextIndex.getIndex(), contextNode.getNodeType(), m_contextDepth, contextNode.isComplete() ) )
            {
                continue;
            }
            // Only an element node on the self axis with the root included is saved, and only once,
            // because the flag is cleared when it is returned.
            if ( m_rootNode == null && m_isRootIncluded && ( m_includeSelf && contextNode.getNodeType() == NodeTypes.ELEMENT ) )
            {
                m_rootNode = contextNode.copy();
            }
            // The start index is taken from the node and then adjusted by the data model; mark and
            // refresh then prepare the stream for that position.
            m_localIndex.assume( contextNode.m_index );
            m_dataModel.setNextIndex( contextNode, m_localIndex );
            mark( m_localIndex );
            refresh();
            break;
        }
        // False once the nested stream has no more nodes.
        return moreNodes;
    }

    @Override
    public boolean peekContext( Node contextNode ) throws TLException
    {
        return m_contextStream.peekContext( contextNode );
    }

    @Override
    public boolean nextNode( Node node ) throws TLException
    {
        if ( m_isNoContent )
        {
            m_isNoContent = false;
            return false;
        }
        return super.nextNode( node );
    }

    @Override
    public void mark( NodeIndex nodeIndex ) throws TLException
    {
        super.mark( nodeIndex );
        // Besides the base mark, the index is kept as the start for streamAll.
        m_contextIndex.assume( nodeIndex );
    }

    @Override
    public void close()
    {
        m_contextStream.close();
        super.close();
    }

    @Override
    protected boolean stream( int maxSize ) throws TLException
    {
        int updated = m_result.streamAll( m_token, m_contextIndex, m_contextDepth, m_array, m_offset, maxSize, m_streamProfile );

        // Clearing means a later stream call does not reuse this start unless mark sets it again.
        m_contextIndex.clear();
        return ( updated >= 0 );
    }
}
