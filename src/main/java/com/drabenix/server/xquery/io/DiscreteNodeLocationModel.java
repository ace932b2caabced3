/*
 * Reads integer positions from a JNodeLocationStream and hands each out through one reused
 * NodeLocation, whose class is picked by m_id. getLocations serializes a location array into a
 * byte block. The block holds a short size, a short that packs the id with DISCRETE_MODEL, and
 * then one 4-byte int per location.
 */
package com.drabenix.server.xquery.io;

import com.drabenix.error.TLException;
import com.drabenix.util.ByteArrayReference;
import com.drabenix.util.ByteArraySequence;
import com.drabenix.util.io.NativeReader;
import com.drabenix.util.io.NativeWriter;
import com.drabenix.util.jni.NativeShort;
import com.drabenix.xquery.metadata.NodeLocation;
import com.drabenix.xquery.metadata.location.DirectStreamCharacterOffset;
import com.drabenix.xquery.metadata.location.LogicalNodeOffset;
import com.drabenix.xquery.tlx.streaming.JNodeLocationStream;

public class DiscreteNodeLocationModel extends AbstractNodeLocationModel
{

    private JNodeLocationStream m_stream;
    private ByteArraySequence m_bytes;
    private long m_timestamp;
    private NodeLocation m_location;

    /**
     * Leaves the stream and buffer null, so next and reset need the stream constructor.
     */
    public DiscreteNodeLocationModel()
    {
        super();
    }

    /**
     * @param stream
     */
    public DiscreteNodeLocationModel(JNodeLocationStream stream)
    {
        assert stream != null : "DiscreteNodeLocationModel::<init>: stream is null.";

        m_stream = stream;

        m_timestamp = System.currentTimeMillis();

        // Four-byte buffer reused for every position that next returns.
        m_bytes = new ByteArraySequence(new byte[4]);
    }

    @Override
    public ByteArrayReference getLocations(NodeLocation[] locations, int length, int tokenId)
    {
        assert locations != null : "DiscreteLocationAlgorithm::getLocations(): locations is null.";
        assert length > 0 : "DiscreteLocationAlgorithm::getLocations(): length is zero.";

        // The size field counts the id/type short plus 4 bytes per location but not itself; sz
        // adds room for the size short. Three locations give 12 data bytes plus one short.
        int datasz = length * 4 + NativeShort.LENGTH_IN_BYTES;

        // Size + Id + value type
        int sz = datasz + NativeShort.LENGTH_IN_BYTES;

        byte[] b = new byte[sz];

        // The header short packs m_id into the high byte and the model type into the low byte;
        // m_id 3 gives (3<<8)|1 = 769.
        int offset = 0;

        NativeWriter.writeShort(datasz, b, offset);

        offset += NativeShort.LENGTH_IN_BYTES;

        // Location id and model type.
        NativeWriter.writeShort(((m_id << 8) | DISCRETE_MODEL), b, offset);

        offset += NativeShort.LENGTH_IN_BYTES;

        for (int i=tokenId;i<length;i++)
        {
            ByteArrayReference v = locations[i].getLocation();

            // Only the first four bytes of each location's value are copied, read as a native int.
            NativeWriter.writeInt(NativeReader.readInt(v.getArray(), v.getOffset()), b, offset);

            offset += 4;
        }

        return new ByteArraySequence(b);
    }

    @Override
    public long getTimestamp() {
        return m_timestamp;
    }


    @Override
    public NodeLocation next() throws TLException
    {
        // A position of -1 marks the end of the stream.
        int pos = m_stream.nextAsInteger();

        if (pos != -1) {
            // Allocate node location
            if (m_location == null) {
                // The location object is made once and reused, so a caller must use each result
                // before calling next again.
                if (m_id == DirectStreamCharacterOffset.ID) {
                    m_location = new DirectStreamCharacterOffset(DirectStreamCharacterOffset.ID);
                } else if (m_id == LogicalNodeOffset.ID) {
                    m_location = new LogicalNodeOffset(LogicalNodeOffset.ID);
                }
            }

            // Get byte array interface.
            m_bytes.reposition(0, 4);

            // Write into byte array.
            NativeWriter.writeInt(pos, m_bytes.getArray(), 0);

            // Set byte array on the location
            m_location.setLocation(m_bytes);

        } else {
            // At end of stream null is returned, and the next position after a reset builds a new
            // location object.
            m_location = null;
        }

        return m_location;
    }

    @Override
    public void reset() throws TLException
    {
        // Only the stream is rewound; the cached location object stays.
        m_stream.reset();
    }
}
