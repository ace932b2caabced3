package com.drabenix.xquery.tlx.streaming.character.single;

import com.drabenix.error.TLException;
import com.drabenix.util.io.NativeReader;
import com.drabenix.util.xml.DataTypes;
import com.drabenix.util.xml.NodeTypes;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.tlx.Node;
import com.drabenix.xquery.tlx.SequenceProfile;
import com.drabenix.xquery.tlx.TLXMetaNode;
import com.drabenix.xquery.tlx.TLXUtils;
import com.drabenix.xquery.tlx.streaming.AbstractCharacterStream;

/**
 * Streams nodes of type 3 in one meta node's field. The record's data type byte is not read, so
 * the type set in initialize stays.
 */
public class ElementContentStream extends AbstractCharacterStream {

    // meta node
    private final TLXMetaNode m_tlxMetaNode;

    // ----------------------------------------------------------------------

    /**
     * Creates non-filtered character stream for specified meta node.
     *
     * @param tlxMetaNode meta node.
     * @param sequenceProfile sequence profile.
     */
    public ElementContentStream(final SequenceProfile sequenceProfile,
        final TLXMetaNode tlxMetaNode) {
        super(sequenceProfile);

        assert tlxMetaNode != null : "SingleFilteredStream(): tlxMetaNode is null.";
        m_tlxMetaNode = tlxMetaNode;
    }

    @Override
    public final void create() throws TLException {
        m_token = m_result.createToken(m_tlxMetaNode.getFieldNumber());
    }

    @Override
    public final void initialize(final QueryRuntime queryRuntime,
        final Node headerNode) {
        assert headerNode != null : "SingleFilteredStream::initialize(): node is null.";

        headerNode.m_index.setField(m_tlxMetaNode.getFieldNumber());
        headerNode.m_name = queryRuntime.getNameTable().add(
            m_tlxMetaNode.getName());
        // NodeTypes.TEXT is 3, the value stream() passes to streamContent.
        headerNode.m_nodeType = NodeTypes.TEXT;
        headerNode.m_dataType = m_tlxMetaNode.getDataType();
        headerNode.m_depth = m_tlxMetaNode.getDepth() + 1;
        // xs:anyType from the meta node is reported as xs:anySimpleType; other types pass through
        // unchanged.
        if (headerNode.m_dataType == DataTypes.ANY_TYPE) {
            headerNode.m_dataType = DataTypes.ANY_SIMPLE_TYPE;
        }
    }

    @Override
    public final boolean nextNode(final Node headerNode) throws TLException {
        // Once the last node is complete, no further node is returned for this context.
        return !isLastNodeComplete() && super.nextNode(headerNode);
    }

    @Override
    protected void header(final Node headerNode, final boolean scanMode)
        throws TLException {
        // Unlike the other header readers, byte 12 is skipped, so the data type from initialize is
        // kept.
        readNodeIds(headerNode.m_index, headerNode.m_nextIndex);
        headerNode.m_prefixIndex = NativeReader
            .readUnsignedShort(m_array, m_offset + 13);
        headerNode.m_binaryLength = NativeReader
            .readUnsignedShort(m_array, m_offset + 15);
        // A binary length of 65535 is taken as a marker and gives a length of 32766. Any other
        // value is converted by getUTFDataLength.
        headerNode.m_length = headerNode.m_binaryLength != 65535 ? TLXUtils
            .getUTFDataLength(headerNode.m_binaryLength)
            : 32766;
        if (scanMode) {
            m_offset += 16;
        }
    }

    /**
     * Implements block stream logic for element content. This routine is called
     * when current block has been exhausted and new one is expected to be
     * filled.
     *
     * @param cardinality amount of nodes expected we stream.
     * @return <code>true</code> if block is non empty, <code>false</code>
     *         otherwise.
     * @throws TLException on error.
     */
    @Override
    protected boolean stream(final int cardinality) throws TLException {
        return m_result.streamContent(m_token, 3,
            m_mark, m_array, m_offset, cardinality, m_streamProfile) >= 0;
    }

}
