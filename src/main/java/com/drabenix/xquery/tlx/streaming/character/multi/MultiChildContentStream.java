/*
 * Streams child content below the marked position for the schema fields, calling
 * streamChildrenMulti with the multi token built by the base class; a negative return means
 * nothing more was streamed.
 */
package com.drabenix.xquery.tlx.streaming.character.multi;

import com.drabenix.xquery.common.SchemaIterator;
import com.drabenix.xquery.tlx.SequenceProfile;

public class MultiChildContentStream extends AbstractMultiStream
{
    public MultiChildContentStream( SequenceProfile sequenceProfile, SchemaIterator schemaIterator )
    {
        super( sequenceProfile, schemaIterator );
    }

    @Override
    protected final boolean stream( int maxSize )
    {
        int updated = m_result.streamChildrenMulti( m_token, m_mark, m_array, m_offset, maxSize, m_streamProfile );

        return ( updated >= 0 );
    }
}
