/*
 * Produces the atomized values of the nodes supplied by a wrapped context stream. nextContext
 * advances the context stream, records each context node's depth and index, and then asks the
 * inherited nextNode for output, which reads blocks filled by stream(). stream() passes the
 * recorded index and depth to the result's atomize routine. Association, creation, initialization,
 * reset, peek, refresh, close and header-optimization calls are all forwarded to the context
 * stream.
 */
package com.drabenix.xquery.tlx.streaming.character.single;

import com.drabenix.error.TLException;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.tlx.Node;
import com.drabenix.xquery.tlx.NodeIndex;
import com.drabenix.xquery.tlx.SequenceProfile;
import com.drabenix.xquery.tlx.canonical.CanonicalData;
import com.drabenix.xquery.tlx.streaming.AbstractCharacterStream;
import com.drabenix.xquery.tlx.streaming.NativeStream;

public class AtomizeStream extends AbstractCharacterStream {


    // context stream
    private NativeStream m_contextStream;

    // depth of the current context node
    private int m_depth;

    // context node index
    private final NodeIndex m_index;

    // ----------------------------------------------------------------------

    /**
     * Creates <code>ATOMIZE</code> for specified context stream.
     *
     * @param contextStream context stream.
     * @param sequenceProfile sequence profile.
     */
    public AtomizeStream(final SequenceProfile sequenceProfile,
        final NativeStream contextStream) {
        super(sequenceProfile);

        assert contextStream != null : "AtomizeStream(): contextStream is null.";
        m_contextStream = contextStream;
        m_index = new NodeIndex();
    }

    @Override
    public final void associate(final CanonicalData canonicalData) {
        assert canonicalData != null : " AtomizeStream::associate(): canonicalData is null.";

        super.associate(canonicalData);
        m_contextStream.associate(canonicalData);
    }

    @Override
    public final void create() throws TLException {
        m_token = m_result.createToken(-1);
        m_contextStream.create();
    }

    @Override
    public final void initialize(final QueryRuntime queryRuntime,
        final Node headerNode) {
        m_contextStream.initialize(queryRuntime, headerNode);
        // nextContext relies on the context stream filling m_depth and the index of every context
        // header it hands over.
        m_contextStream.blockHeaderOptimizations();
    }

    @Override
    public boolean nextContext(final Node headerNode) throws TLException {
        boolean result = false;

        // Any values of the previous context not yet read are skipped first, so the next context
        // does not start in the middle of an earlier one.
        while (!isLastNodeComplete()) {
            skipNode(headerNode);
        }
        // The read offset then moves to m_streamed before the first block of the new context is
        // requested.
        m_offset = m_streamed;
        while (m_contextStream.nextContext(headerNode)) {
            m_depth = headerNode.m_depth;
            // The context node's next index is written into m_index and copied into m_localIndex;
            // stream() consumes m_index, while m_localIndex becomes the header's index once a
            // value is found.
            m_dataModel.setNextIndex(headerNode, m_index);
            m_localIndex.assume(m_index);
            // A context that atomizes to no value is passed over and the loop tries the next one,
            // so false is returned only once the context stream runs out.
            if (nextNode(headerNode)) {
                headerNode.setNodeIndex(m_localIndex);
                result = true;
                break;
            }
        }

        return result;
    }

    @Override
    public void reset(final Node headerNode) throws TLException {
        m_contextStream.reset(headerNode);
        super.reset(headerNode);
    }

    @Override
    public boolean peekContext(final Node headerNode) throws TLException {
        return m_contextStream.peekContext(headerNode);
    }

    @Override
    public final void blockHeaderOptimizations() {
        super.blockHeaderOptimizations();
        m_contextStream.blockHeaderOptimizations();
    }

    @Override
    public final void close() {
        super.close();
        // The null check and the nulling below make a second close a no-op for the context stream.
        if (m_contextStream != null) {
            m_contextStream.close();
            m_contextStream = null;
        }
    }

    @Override
    public void refresh() throws TLException {
        super.refresh();
        m_contextStream.refresh();
    }

    /**
     * Implements block stream logic for <code>ATOMIZE</code>. This routine is
     * called when current block has been exhausted and new one is expected
     * to be filled.
     *
     * @param cardinality amount of nodes expected we stream.
     * @return <code>true</code> if block is non empty, <code>false</code>
     *         otherwise.
     * @throws TLException on error.
     */
    @Override
    protected final boolean stream(final int cardinality) throws TLException {
        boolean streamed = m_result.streamAtomize(m_token, m_index, m_depth,
            m_array, m_offset, cardinality, m_streamProfile) >= 0;
        // Clearing m_index after each request means a further refill for the same context, without
        // a new nextContext, passes a cleared index.
        m_index.clear();
        return streamed;
    }

}
