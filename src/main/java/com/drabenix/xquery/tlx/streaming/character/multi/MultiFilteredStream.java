/*
 * Streams content of a single node type for the schema fields through streamContentMulti. It stops
 * yielding nodes once the last node is complete. When hasChildren is set, it bounds each header
 * node's next index through the data model. For processing-instruction and comment types the root
 * entry of the field array is replaced in the constructor, before create() reads the array to
 * build the token.
 */
package com.drabenix.xquery.tlx.streaming.character.multi;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.NodeTypes;
import com.drabenix.xquery.common.SchemaIterator;
import com.drabenix.xquery.tlx.Node;
import com.drabenix.xquery.tlx.SequenceProfile;

public class MultiFilteredStream extends AbstractMultiStream
{
    private final int      m_nodeType;
    private final boolean  m_hasChildren;

    public MultiFilteredStream( SequenceProfile sequenceProfile,
                                SchemaIterator schemaIterator,
                                int nodeType,
                                boolean hasChildren )
    {
        super( sequenceProfile, schemaIterator );

        m_nodeType    = nodeType;
        m_hasChildren = hasChildren;

        // Only needed when the root position was found
        if ( m_rootPosition != -1 )
        {
            if ( m_nodeType == NodeTypes.PROCESSING_INSTRUCTION || m_nodeType == NodeTypes.COMMENT )
            {
                // For processing-instruction and comment nodes the root field position holds
                // field number 3 instead of the pseudo-root handle.
                m_fieldNumbers[m_rootPosition] = 3;
            }
        }
    }

    @Override
    public final boolean nextNode( Node node ) throws TLException
    {
        // Once the last node is complete, no further nodes are streamed, even if the base could
        // return more.
        return isLastNodeComplete() ? false : super.nextNode( node );
    }

    @Override
    protected final boolean stream( int maxSize ) throws TLException
    {
        int updated = m_result.streamContentMulti( m_token, m_mark, m_nodeType, m_array, m_offset, maxSize, m_streamProfile );

        return ( updated >= 0 );
    }

    @Override
    protected void header( Node node, boolean isOptimized ) throws TLException
    {
        super.header( node, isOptimized );

        if ( m_hasChildren )
        {
            // Bounding is applied only after the base header has filled in the node.
            node.makeNextIndexBounded( m_dataModel );
        }
    }
}
