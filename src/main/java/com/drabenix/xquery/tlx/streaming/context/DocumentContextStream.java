/*
 * Context stream with exactly one context, the document node. nextContext returns true once, and
 * then false until refresh or reset clears m_next. initialize copies the document node from the
 * data model. When header optimizations are blocked, nextContext copies it again each time it
 * hands out the context. peekContext reports whether the context is still available without
 * consuming it.
 */
package com.drabenix.xquery.tlx.streaming.context;

import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.tlx.Node;
import com.drabenix.xquery.tlx.SequenceProfile;
import com.drabenix.xquery.tlx.streaming.AbstractNativeStream;

public class DocumentContextStream extends AbstractNativeStream
{
    protected boolean m_next;
    protected boolean m_isHeaderDynamic;


    /**
     * Creates a new DocumentContextStream object.
     */
    public DocumentContextStream( final SequenceProfile sequenceProfile )
    {
        super( sequenceProfile );
    }


    public final void initialize( final QueryRuntime queryRuntime,
                                  final Node         node )
    {
        node.assume( m_dataModel.getDocumentNode() );
    }


    public final boolean nextContext( final Node node )
    {
        // m_next is true once the single context has been handed out.
        final boolean isNext = ( m_next == false );

        if( isNext )
        {
            m_next = true;

            if( m_isHeaderDynamic )
            {
                // A null runtime can be passed because initialize reads only the data model.
                initialize( null, node );
            }
        }

        return( isNext );
    }


    public final boolean peekContext( final Node node )
    {
        return( m_next == false );
    }


    public final void reset( final Node node )
    {
        assert( node != null ) : "DocumentContextStream::reset(): node is null.";
        assert( node.m_index.equals( m_dataModel.getFirstNodeIndex() ) ) :
               "DocumentContextStream::reset(): not reset to document.";

        m_next = false;
        // The node is moved back to the first node index so the document context can be returned
        // again.
        node.setNodeIndex( m_dataModel.getFirstNodeIndex() );
    }


    public final void refresh()
    {
        m_next = false;
    }


    public final void blockHeaderOptimizations()
    {
        m_isHeaderDynamic = true;
    }
}
