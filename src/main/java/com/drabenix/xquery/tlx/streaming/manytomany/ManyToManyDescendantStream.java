/*
 * Passes on the wrapped stream's contexts that the containment test accepts for the current
 * parent, queueing the index of each context reached at or after a parent. If the previous context
 * was rejected and the parent has since changed, it replays from the queue. Entries before the new
 * parent are dropped, and the stream is rewound to the first remaining entry. This lets a
 * descendant seen under an earlier parent be matched to a later one.
 */
package com.drabenix.xquery.tlx.streaming.manytomany;

import com.drabenix.error.TLException;
import com.drabenix.util.ObjectQueue;
import com.drabenix.xquery.tlx.Node;
import com.drabenix.xquery.tlx.NodeIndex;
import com.drabenix.xquery.tlx.SequenceProfile;
import com.drabenix.xquery.tlx.containment.ContainmentTest;
import com.drabenix.xquery.tlx.streaming.NativeStream;

public class ManyToManyDescendantStream extends AbstractManyToManyStream {

    private final ObjectQueue m_saved;
    private final NodeIndex m_parentContextId;
    private final NodeIndex m_current;

    private boolean m_wasAccepted;
    private boolean m_isDone;

    public ManyToManyDescendantStream(SequenceProfile sequenceProfile,
                                      NativeStream nativeStream,
                                      Node parent,
                                      ContainmentTest containmentTest) {
        super(sequenceProfile, nativeStream, parent, containmentTest);
        m_saved = new ObjectQueue();
        m_parentContextId = new NodeIndex(-1);
        m_current = new NodeIndex(-1);
        m_wasAccepted = true;
    }

    public final boolean nextContext(Node context) throws TLException {

        // cheap test for search for next context in saved
        if (m_wasAccepted  ||  m_parentContextId.equals(m_parent.m_index)) {
            // Reads ahead normally when the last context was accepted or the parent is unchanged.
            // Otherwise the queued positions are replayed below.
            m_isDone = !m_nativeStream.nextContext(context);
        }
        else {
            while (m_saved.size() != 0) {
                NodeIndex peek = (NodeIndex)m_saved.peek();
                // Queued positions before the new parent can no longer match and are discarded
                // from the front.
                if (peek.isBefore(m_parent.m_index)) {
                    m_saved.dequeue();
                }
                else {
                    Node peekNode = loadLocalNode();
                    peekNode.setNodeIndex(peek);
                    m_nativeStream.reset(peekNode);
                    m_nativeStream.nextContext(context);
                    // Set again after the rewind because reset may rewrite the node's index. The
                    // queue entry stays in place, so it can be replayed for later parents too.
                    peekNode.setNodeIndex(peek);
                    peekNode.m_depth = context.m_depth;
                    m_wasAccepted = m_containmentTest.contains(peekNode, this);
                    return m_wasAccepted;
                }
            }
        }
        // Records the parent so the next call can tell whether it has changed. An empty queue
        // falls through to here with the context already held.
        m_parentContextId.assume(m_parent.m_index);
        while (!m_isDone) {
            m_current.assume(context.m_index);
            if (m_current.isAfterOrEqual(m_parent.m_index)) {
                // A new NodeIndex is queued because m_current is reused on every pass.
                m_saved.enqueue(new NodeIndex(m_current));
                Node peekNode = loadLocalNode();
                peekNode.m_index.assume(m_current);
                peekNode.m_depth = context.m_depth;
                m_wasAccepted = m_containmentTest.contains(peekNode, this);
                break;
            }
            // skip contexts before the parent
            m_isDone = !m_nativeStream.nextContext(context);
        }
        return m_wasAccepted  &&  !m_isDone;
    }

    public final void reset(Node context) throws TLException {
        m_saved.reset();
        m_nativeStream.reset(context);
    }

    public void resetContent(Node context) throws TLException {
        m_nativeStream.resetContent(context);
    }

    public final void refresh() throws TLException {
        m_saved.clear();
        m_nativeStream.refresh();
    }

    public final void blockHeaderOptimizations() {
        m_nativeStream.blockHeaderOptimizations();
    }

    public final boolean save(Node node) {
        return m_nativeStream.save(node);
    }
}
