/*
 * Streams content of one node type below the marked position for the schema fields. It passes the
 * node type fixed at construction, together with the base class's multi token, to
 * streamContentMulti; a negative return means nothing more was streamed.
 */
package com.drabenix.xquery.tlx.streaming.character.multi;

import com.drabenix.error.TLException;
import com.drabenix.xquery.common.SchemaIterator;
import com.drabenix.xquery.tlx.SequenceProfile;

public class MultiContentStream extends AbstractMultiStream
{
    private final int   m_nodeType;

    public MultiContentStream( SequenceProfile sequenceProfile, SchemaIterator schemaIterator, int nodeType )
    {
        super( sequenceProfile, schemaIterator );
        m_nodeType = nodeType;
    }

    @Override
    protected final boolean stream( int maxSize ) throws TLException
    {
        int updated = m_result.streamContentMulti( m_token, m_mark, m_nodeType, m_array, m_offset, maxSize, m_streamProfile );

        return ( updated >= 0 );
    }
}
