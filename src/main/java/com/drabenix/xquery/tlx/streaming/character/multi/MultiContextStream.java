/*
 * Streams from the marked position for the schema fields through streamContextMulti, using the
 * base class's multi token. It adds nothing else to AbstractMultiStream, and a negative return
 * ends streaming.
 */
package com.drabenix.xquery.tlx.streaming.character.multi;

import com.drabenix.error.TLException;
import com.drabenix.xquery.common.SchemaIterator;
import com.drabenix.xquery.tlx.SequenceProfile;

public class MultiContextStream extends AbstractMultiStream
{
    public MultiContextStream( SequenceProfile sequenceProfile, SchemaIterator schemaIterator )
    {
        super( sequenceProfile, schemaIterator );
    }

    @Override
    protected final boolean stream( int maxSize ) throws TLException
    {
        int updated = m_result.streamContextMulti( m_token, 1, m_mark, m_array, m_offset, maxSize, m_streamProfile );

        return ( updated >= 0 );
    }
}
