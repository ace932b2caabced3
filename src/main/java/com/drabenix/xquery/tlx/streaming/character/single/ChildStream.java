/*
 * Merges the contexts of two inner streams, a content stream and a child stream, into one sequence
 * ordered by node index. Each inner stream writes into its own private header Node. The saved
 * flags keep a context fetched from one stream waiting while the other stream's earlier context is
 * handed out. m_isContent records which stream supplied the current context, so nextNode and
 * resetContent are routed to it. Creation, initialization, association, marking, reset, refresh,
 * close and header-optimization calls go to both streams.
 */
package com.drabenix.xquery.tlx.streaming.character.single;

import com.drabenix.error.TLException;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.tlx.Node;
import com.drabenix.xquery.tlx.NodeIndex;
import com.drabenix.xquery.tlx.SequenceProfile;
import com.drabenix.xquery.tlx.canonical.CanonicalData;
import com.drabenix.xquery.tlx.streaming.AbstractNativeStream;
import com.drabenix.xquery.tlx.streaming.NativeStream;

public class ChildStream extends AbstractNativeStream {

    // content stream
    private final NativeStream m_contentStream;

    // child stream
    private final NativeStream m_childStream;

    // primary stream flag
    private boolean m_isContent;

    // content header has been saved
    private boolean m_isContentSaved;

    // child header has been saved
    private boolean m_isChildSaved;

    // content node
    private final Node m_content;

    // child node
    private final Node m_child;

    // local index
    private final NodeIndex m_localIndex;

    // content stream finished
    private boolean m_contenStreamFinished;

    // ----------------------------------------------------------------------

    /**
     * Creates composite stream.
     * 
     * @param sequenceProfile sequence profile.
     * @param contentStream content stream.
     * @param childStream child stream.
     */
    public ChildStream(final SequenceProfile sequenceProfile,
        final NativeStream contentStream, final NativeStream childStream) {
        super(sequenceProfile);

        assert contentStream != null : "ContentStream(): contentStream is null.";
        assert childStream != null : "ContentStream(): childStream is null.";

        m_contentStream = contentStream;
        m_childStream = childStream;

        // These private nodes hold each inner stream's pending context, so a context that was
        // fetched but not yet chosen survives until a later nextContext call.
        m_content = new Node(m_tlxQueryState);
        m_child = new Node(m_tlxQueryState);

        m_localIndex = new NodeIndex();
    }

    @Override
    public final void create() throws TLException {
        m_contentStream.create();
        m_childStream.create();
    }

    @Override
    public final void initialize(final QueryRuntime queryRuntime,
        final Node headerNode) {
        // The passed headerNode is not given to the inner streams; each fills its own private
        // node, and nextContext later copies the chosen one into the caller's node.
        m_contentStream.initialize(queryRuntime, m_content);
        m_childStream.initialize(queryRuntime, m_child);
    }

    @Override
    public final void associate(final CanonicalData canonicalData) {
        m_contentStream.associate(canonicalData);
        m_childStream.associate(canonicalData);
    }

    @Override
    public final void mark(final NodeIndex markIndex) throws TLException {
        m_contentStream.mark(markIndex);
        m_childStream.mark(markIndex);
    }

    @Override
    public final boolean nextContext(final Node headerNode) throws TLException {
        boolean result = true;
        // Only an empty slot is refilled; a context saved on an earlier call keeps waiting, so
        // neither stream loses a context.
        if (!m_isContentSaved) {
            m_isContentSaved = m_contentStream.nextContext(m_content);
        }
        if (!m_isChildSaved) {
            m_isChildSaved = m_childStream.nextContext(m_child);
        }
        if (m_isContentSaved && m_isChildSaved) {
            // The content context wins only when it is strictly before the child context; on a tie
            // or otherwise the child context is handed out and the content context stays saved for
            // the next call.
            if (m_content.m_index.isBefore(m_child.m_index)) {
                // Each new content context clears the finished flag that nextNode uses to end its
                // run of content nodes.
                m_contenStreamFinished = false;
                headerNode.assume(m_content);
                // Clearing the flag marks this slot consumed, while the other stream's context
                // stays saved.
                m_isContentSaved = false;
                m_isContent = true;
            }
            else {
                headerNode.assume(m_child);
                m_isChildSaved = false;
                m_isContent = false;
            }
        }
        else {
            if (m_isContentSaved) {
                m_contenStreamFinished = false;
                headerNode.assume(m_content);
                m_isContentSaved = false;
                m_isContent = true;
            }
            else {
                if (m_isChildSaved) {
                    headerNode.assume(m_child);
                    m_isChildSaved = false;
                    m_isContent = false;
                }
                else {
                    // Both inner streams are exhausted and nothing is saved.
                    result = false;
                }
            }
        }

        return result;
    }

    @Override
    public final boolean peekContext(final Node headerNode) throws TLException {
        boolean result = true;
        // Peek fills empty slots without marking them saved, so the inner streams do not advance
        // and the next nextContext fetches the peeked context itself.
        final boolean isContentSaved = m_isContentSaved
            || m_contentStream.peekContext(m_content);
        final boolean isChildSaved = m_isChildSaved || m_childStream.peekContext(m_child);
        // Uses the same ordering rule as nextContext, with the child context chosen unless content
        // is strictly before it.
        if (isContentSaved && isChildSaved) {
            if (m_content.m_index.isBefore(m_child.m_index)) {
                headerNode.assume(m_content);
            }
            else {
                headerNode.assume(m_child);
            }
        }
        else {
            if (isContentSaved) {
                headerNode.assume(m_content);
            }
            else {
                if (isChildSaved) {
                    headerNode.assume(m_child);
                }
                else {
                    result = false;
                }
            }
        }

        return result;
    }

    @Override
    public final boolean nextNode(final Node headerNode) throws TLException {
        boolean result;
        if (m_isContent) {
            // A content context whose header was already complete yields no nodes: the first call
            // sets the finished flag and returns false. On later calls, or once the content stream
            // has no more nodes, m_isContent is cleared and calls go to the child stream.
            if (m_content.m_isComplete && !m_contenStreamFinished) {
                m_contenStreamFinished = true;
                result = false;
            }
            else if (!m_contenStreamFinished
                && m_contentStream.nextNode(headerNode)) {
                result = true;
            }
            else {
                m_isContent = false;
                result = m_childStream.nextNode(headerNode);
            }
        }
        else {
            result = m_childStream.nextNode(headerNode);
        }

        return result;
    }

    public final void reset(final Node headerNode) throws TLException {
        m_contentStream.reset(headerNode);
        // The content stream's reset position is held in m_localIndex before the child stream's
        // reset, which works on the same headerNode and overwrites its index.
        final NodeIndex contentIndex = m_localIndex.assume(headerNode.m_index);
        m_childStream.reset(headerNode);
        final NodeIndex childIndex = headerNode.m_index;

        // release nodes
        m_content.release();
        m_child.release();

        // With both slots empty, the next nextContext fetches a fresh context from each stream.
        m_isContentSaved = m_isChildSaved = false;

        // continue from the earlier of both reset positions
        if (contentIndex.isBefore(childIndex)) {
            headerNode.setNodeIndex(contentIndex);
        }
        else {
            headerNode.setNodeIndex(childIndex);
        }
    }

    @Override
    public final void resetContent(final Node headerNode) throws TLException {
        // Routed to whichever stream supplied the current context, as set by nextContext or
        // cleared by nextNode.
        if (m_isContent) {
            m_contentStream.resetContent(headerNode);
        }
        else {
            m_childStream.resetContent(headerNode);
        }
    }

    @Override
    public final void refresh() throws TLException {
        m_contentStream.refresh();
        m_childStream.refresh();
    }

    @Override
    public final void close() {
        m_contentStream.close();
        m_childStream.close();

        // release header nodes
        m_content.release();
        m_child.release();
    }

    @Override
    public final void blockHeaderOptimizations() {
        m_contentStream.blockHeaderOptimizations();
        m_childStream.blockHeaderOptimizations();
    }

}
