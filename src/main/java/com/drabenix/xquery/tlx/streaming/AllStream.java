/*
 * Streams the character content found under each element context, pairing an ElementContextStream
 * that finds contexts with the inherited buffer that pulls characters through streamAll. create
 * must run first, because it obtains the token for the meta node's field number that every stream
 * call passes on. Each accepted nextContext moves the inherited mark to the new context and
 * records its depth, and stream passes that depth to streamAll. Calls such as mark, refresh, reset
 * and close act on both the context stream and the inherited state.
 */
package com.drabenix.xquery.tlx.streaming;

import com.drabenix.error.TLException;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.tlx.Node;
import com.drabenix.xquery.tlx.NodeIndex;
import com.drabenix.xquery.tlx.SequenceProfile;
import com.drabenix.xquery.tlx.TLXMetaNode;
import com.drabenix.xquery.tlx.streaming.context.ElementContextStream;

public class AllStream extends AbstractCharacterStream {

    /**
     * Finds successive element contexts; mark, refresh, reset and close keep it in step with this
     * stream's own position.
     */
    private final NativeStream m_contextStream;
    private final int m_field;
    /**
     * Depth of the latest context accepted by nextContext; stream passes it as the step argument
     * of streamAll.
     */
    private int m_contextDepth;

    public AllStream(SequenceProfile parentProfile, TLXMetaNode tlxMetaNode) {
        super(parentProfile);
        assert (tlxMetaNode != null) : "AllStream(): tlxMetaNode is null.";

        m_contextStream = new ElementContextStream(parentProfile, tlxMetaNode);
        m_field = tlxMetaNode.getFieldNumber();
    }

    public final void create() throws TLException {
        m_token = m_result.createToken(m_field);
        m_contextStream.create();
    }

    public final void initialize(QueryRuntime queryRuntime, Node originContext) {
        m_contextStream.initialize(queryRuntime, originContext);
    }

    public final boolean nextContext(Node next) throws TLException {
        if (!m_contextStream.nextContext(next)) {
            return false;
        }

        // Only runs once the context stream accepts a context; on false the mark and depth keep
        // their previous values.
        m_dataModel.setNextIndex(next, m_mark);
        m_contextDepth = next.m_depth;

        return true;
    }

    public final boolean peekContext(Node next) throws TLException {
        // Looks ahead only; neither the mark nor the recorded depth changes.
        return m_contextStream.peekContext(next);
    }

    public void mark(NodeIndex index) throws TLException {
        // Both streams take the same index, so context and content resume from one position.
        m_mark.assume(index);
        m_contextStream.mark(index);
    }

    public boolean nextNode(Node node) throws TLException {
        return super.nextNode(node);
    }

    public void refresh() throws TLException {
        m_contextStream.refresh();
        super.refresh();
    }

    public final void reset(Node context) throws TLException {
        m_contextStream.reset(context);
        resetContent(context);
    }

    public void resetContent(Node context) throws TLException {
        // Clears the inherited state, points m_localIndex at the context's next index, then marks
        // from it; super.mark is used so the context stream is not moved again.
        super.refresh();
        m_dataModel.setNextIndex(context, m_localIndex);
        super.mark(m_localIndex);
    }

    public final void close() {
        m_contextStream.close();
        super.close();
    }

    // Block optimizations

    public final void blockHeaderOptimizations() {
        super.blockHeaderOptimizations();
        m_contextStream.blockHeaderOptimizations();
    }

    protected final boolean stream(int minStreamQuantum) throws TLException {
        // Any non-negative count counts as success, so a result of zero keeps streaming and only a
        // negative value ends it.
        return (m_result.streamAll(m_token, m_mark, m_contextDepth, m_array, m_offset, minStreamQuantum, m_streamProfile) >= 0);
    }
}
