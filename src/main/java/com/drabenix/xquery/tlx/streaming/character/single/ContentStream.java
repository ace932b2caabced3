package com.drabenix.xquery.tlx.streaming.character.single;

import com.drabenix.error.TLException;
import com.drabenix.xquery.common.MetaNode;
import com.drabenix.xquery.tlx.SequenceProfile;
import com.drabenix.xquery.tlx.TLXMetaNode;
import com.drabenix.xquery.tlx.streaming.AbstractCharacterStream;

/**
 * Streams the children of the nodes described by one meta node.
 */
public class ContentStream extends AbstractCharacterStream {


    // meta node (context)
    private final MetaNode m_metaNode;

    // ----------------------------------------------------------------------

    /**
     * Creates non-filtered character stream for specified meta node.
     *
     * @param metaNode meta node.
     * @param sequenceProfile sequence profile.
     */
    public ContentStream(final SequenceProfile sequenceProfile,
        final MetaNode metaNode) {
        super(sequenceProfile);

        assert metaNode != null : "ContentStream(): metaNode is null.";
        m_metaNode = metaNode;
    }

    @Override
    public final void create() throws TLException {
        // A meta node without a parent uses field 3. Any other meta node must be a TLXMetaNode,
        // because it is cast to read its field number.
        final int field = m_metaNode.getParent() != null ? ((TLXMetaNode) m_metaNode)
            .getFieldNumber()
            : 3;
        m_token = m_result.createToken(field);
    }

    /**
     * Implements block stream logic for content. This routine is called when
     * current block has been exhausted and new one is expected to be filled.
     *
     * @param cardinality amount of nodes expected we stream.
     * @return <code>true</code> if block is non empty, <code>false</code>
     *         otherwise.
     */
    @Override
    protected final boolean stream(final int cardinality) {
        // Only a negative count ends the data; a count of zero still returns true.
        return m_result.streamChildren(m_token, m_mark, m_array, m_offset,
            cardinality, m_streamProfile) >= 0;
    }

}
