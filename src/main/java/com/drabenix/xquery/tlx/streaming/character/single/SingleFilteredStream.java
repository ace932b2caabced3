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
 * Streams nodes of one given type in one meta node's field. The type fixed at construction is
 * passed to streamContent as the filter.
 */
public class SingleFilteredStream extends AbstractCharacterStream {


    // meta node
    private final TLXMetaNode m_tlxMetaNode;

    // node type
    private final int m_nodeType;

    // ----------------------------------------------------------------------

    /**
     * Creates filtered character stream for specified meta node and node type.
     *
     * @param tlxMetaNode meta node.
     * @param sequenceProfile sequence profile.
     */
    public SingleFilteredStream(final SequenceProfile sequenceProfile,
        final TLXMetaNode tlxMetaNode, final int nodeType) {
        super(sequenceProfile);

        assert tlxMetaNode != null : "SingleFilteredStream(): tlxMetaNode is null.";
        m_tlxMetaNode = tlxMetaNode;
        m_nodeType = nodeType;
    }

    @Override
    public void create() throws TLException {
        m_token = m_result.createToken(m_tlxMetaNode.getFieldNumber());
    }

    @Override
    public void initialize(final QueryRuntime queryRuntime,
        final Node headerNode) {
        assert headerNode != null : "SingleFilteredStream::initialize(): node is null.";

        headerNode.m_index.setField(m_tlxMetaNode.getFieldNumber());
        headerNode.m_nodeType = m_nodeType;
        headerNode.m_depth = m_tlxMetaNode.getDepth() + 1;

        // Element and attribute nodes take the meta node's name and data type, processing
        // instructions and comments get xs:string, and any other node gets xs:untypedAtomic.
        switch (m_nodeType) {

            case NodeTypes.ELEMENT:
            case NodeTypes.ATTRIBUTE:
                headerNode.m_name = queryRuntime.getNameTable().add(
                    m_tlxMetaNode.getName());
                headerNode.m_dataType = m_tlxMetaNode.getDataType();
                break;

            case NodeTypes.PROCESSING_INSTRUCTION:
            case NodeTypes.COMMENT:
                headerNode.m_dataType = DataTypes.STRING;
                break;

            default:
                headerNode.m_dataType = DataTypes.UNTYPED_ATOMIC;

        }
    }

    @Override
    public boolean nextNode(final Node headerNode) throws TLException {
        // Once the last node is complete, no further node is returned for this context.
        return isLastNodeComplete() ? false : super.nextNode(headerNode);
    }


    // ................................................................

    @Override
    protected void header(final Node headerNode, final boolean scanMode)
        throws TLException {
        readNodeIds(headerNode.m_index, headerNode.m_nextIndex);
        // The data type stored in the record overrides the one set in initialize.
        headerNode.m_dataType = NativeReader
            .readByteLow(m_array[m_offset + 12]);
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
            // The offset moves past the header only in scan mode.
            m_offset += 16;
        }
    }

    /**
     * Implements block stream logic for filtered character streams. This
     * routine is called when current block has been exhausted and new one is
     * expected to be filled.
     *
     * @param cardinality amount of nodes expected we stream.
     * @return <code>true</code> if block is non empty, <code>false</code>
     *         otherwise.
     * @throws TLException on error.
     */
    @Override
    protected boolean stream(final int cardinality) throws TLException {
        // The node type given at construction filters what is streamed; only a negative count ends
        // the data.
        return m_result.streamContent(m_token, m_nodeType, m_mark, m_array,
            m_offset, cardinality, m_streamProfile) >= 0;
    }

}
