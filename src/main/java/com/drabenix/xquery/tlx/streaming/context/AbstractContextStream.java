/*
 * Base for streams that yield context nodes only, so nextNode always returns false. initialize
 * fills a node's type, data type, name and depth from the meta node. header reads each fixed
 * 16-byte record: the node ids through readNodeIds, then an unsigned short prefix index at byte
 * 13. stream asks the result for records of the meta node's type from the current mark.
 * peekContext reads one context and then moves the offset back over its record.
 */
package com.drabenix.xquery.tlx.streaming.context;

import com.drabenix.error.TLException;
import com.drabenix.util.io.NativeReader;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.MetaNode;
import com.drabenix.xquery.tlx.Node;
import com.drabenix.xquery.tlx.SequenceProfile;
import com.drabenix.xquery.tlx.streaming.AbstractCharacterStream;

public abstract class AbstractContextStream extends AbstractCharacterStream
{
    private final MetaNode m_metaNode;
    private final int m_nodeType;
    private final int m_field;


    /**
     * Creates a new AbstractContextStream object.
     */
    protected AbstractContextStream( final SequenceProfile sequenceProfile,
                                     final MetaNode        metaNode )
    {
        super( sequenceProfile );

        assert( metaNode != null ) : "AbstractContextStream(): tlxMetaNode is null.";

        m_metaNode = metaNode;
        m_nodeType = metaNode.getNodeType();
        // The field number comes from the query state and is used both for the token and for each
        // node's index.
        m_field = m_tlxQueryState.getFieldNumber( metaNode );
    }


    public void create() throws TLException
    {
        m_token = m_result.createToken( m_field );
    }


    public void initialize( final QueryRuntime queryRuntime, final Node node )
    {
        assert( node != null ) : "AbstractContextStream::initialize(): node is null.";

        node.m_index.setField( m_field );
        node.m_nodeType = m_nodeType;
        node.m_dataType = m_metaNode.getDataType();
        // The name is interned in the runtime's name table, and the node keeps the returned entry.
        node.m_name = queryRuntime.getNameTable().add( m_metaNode.getName() );
        node.m_depth = m_metaNode.getDepth();
        // Context nodes carry no value, so the value and both lengths are reset.
        node.m_value = null;
        node.m_length = 0;
        node.m_binaryLength = 0;
    }


    public boolean peekContext( final Node node ) throws TLException
    {
        final boolean isPeek = nextContext( node );

        // If nextContext moved the offset from 32 to 48, it returns to 32, so the same record is
        // read again by the next call.
        if( isPeek )
        {
            // step back over the 16-byte record just read
            m_offset -= 16;
        }

        return( isPeek );
    }


    public final boolean nextNode( final Node node )
    {
        return( false );
    }


    protected void header( final Node node, final boolean move ) throws TLException
    {
        readNodeIds( node.m_index, node.m_nextIndex );
        
        // The prefix index is read relative to the record start, so this read must come before the
        // offset moves.
        node.m_prefixIndex = NativeReader.readUnsignedShort( m_array, m_offset + 13 );
        
        // With move false the offset stays put and the record can be read again.
        if (move) m_offset += 16;
        
    }


    /**
     * Context records carry no value to convert, so this step does nothing.
     */
    protected void canonical( final Node node ) throws TLException
    {
    }


    protected boolean lexical( final Node node ) throws TLException
    {
        // No lexical form is produced, and returning true lets processing continue.
        return( true );
    }


    protected boolean stream( final int length ) throws TLException
    {
        return( m_result.streamContext( m_token,
                                        m_nodeType,
                                        m_mark,
                                        m_array,
                                        m_offset,
                                        length,
                                        m_streamProfile ) >= 0 );
    }
}
