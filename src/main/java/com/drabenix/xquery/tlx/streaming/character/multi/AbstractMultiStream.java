/*
 * Base for the multi-field character streams. The constructor walks the schema iterator once and
 * records, for each schema node, the field number to stream. create() then passes that array to
 * the result to build a multi token. Subclasses supply stream() and read m_fieldNumbers and
 * m_rootPosition. A node whose handle is not positive is treated as the root and stored with the
 * pseudo-root handle.
 */
package com.drabenix.xquery.tlx.streaming.character.multi;

import com.drabenix.error.TLException;
import com.drabenix.xquery.common.MetaNode;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.common.SchemaIterator;
import com.drabenix.xquery.tlx.SequenceProfile;
import com.drabenix.xquery.tlx.TLXMetaNode;
import com.drabenix.xquery.tlx.streaming.AbstractCharacterStream;

abstract class AbstractMultiStream extends AbstractCharacterStream
{
    /**
     * Holds one entry per node from the iterator, in iteration order; its size comes from getCount
     * before iterating.
     */
    protected final int         m_fieldNumbers[];
    /**
     * Holds the position of the last node with a non-positive handle, or -1 when no such node was
     * seen.
     */
    protected int               m_rootPosition;

    protected AbstractMultiStream( SequenceProfile profile, SchemaIterator schemaIterator )
    {
        super( profile );

        assert schemaIterator != null : "AbstractMultiStream(): schemaIterator is null.";

        // Rewinding first lets the count-driven loop below read the nodes from the start of the
        // iterator.
        schemaIterator.reset();

        m_rootPosition = -1;
        m_fieldNumbers = new int[ schemaIterator.getCount() ];

        for ( int i=0; i < m_fieldNumbers.length; i++ )
        {
            MetaNode start = schemaIterator.next();

            if ( start.getHandle() > 0 )
            {
                // Nodes with a positive handle are cast to TLXMetaNode, so any other MetaNode type
                // here throws ClassCastException.
                m_fieldNumbers[i] = (( TLXMetaNode )start).getFieldNumber();
            }
            else
            {
                m_rootPosition = i;
                m_fieldNumbers[i] = SchemaDefinition.PSEUDO_ROOT.getHandle();
            }
        }
    }

    // The token is built from an array of integers.
    // Each integer contains the field number for the specific node
    @Override
    public void create() throws TLException
    {
        m_token = m_result.createMultiToken( m_fieldNumbers );
    }
}
