/*
 * Passes on only those contexts of the wrapped stream that the containment test accepts against
 * the current parent. The first context found past the parent is held back for the next call. One
 * child can match several parents, so the stream remembers the first context inside the parent
 * that the test rejected. When the parent changes, it rewinds the wrapped stream to that context
 * so those contexts are tested again.
 */
package com.drabenix.xquery.tlx.streaming.manytomany;

import com.drabenix.error.TLException;
import com.drabenix.xquery.tlx.Node;
import com.drabenix.xquery.tlx.NodeIndex;
import com.drabenix.xquery.tlx.SequenceProfile;
import com.drabenix.xquery.tlx.containment.ContainmentTest;
import com.drabenix.xquery.tlx.streaming.NativeStream;

public class ManyToManyChildStream extends AbstractManyToManyStream {

    private final NodeIndex m_parentContextId = new NodeIndex();
    private final NodeIndex m_lastSaved = new NodeIndex(-1);
    private final NodeIndex m_current = new NodeIndex(-1);
    /**
     * False when the last context read lay past the parent and was not consumed, so the next call
     * tests it again instead of reading a new one.
     */
    private boolean m_wasAccepted;
    private boolean m_isDone;
    private final Node m_localNode = new Node(m_tlxQueryState);

    public ManyToManyChildStream(SequenceProfile sequenceProfile,
                                 NativeStream nativeStream,
                                 Node parent,
                                 ContainmentTest containmentTest) {
        super(sequenceProfile, nativeStream, parent, containmentTest);
        m_wasAccepted = true;
        m_isDone = false;
    }

    public final boolean nextContext(Node context) throws TLException {

        if (m_wasAccepted) {
            m_isDone = !m_nativeStream.nextContext(context);
        }

        // parent has changed, reset optimization cache
        if (!m_parentContextId.equals(m_parent.m_index)) {
            // A new parent triggers a rewind, but only when a rejected position at or after the
            // root index has been recorded.
            m_parentContextId.assume(m_parent.m_index);
            // m_lastSaved has been initialized
            if (m_lastSaved.isAfterOrEqual(m_rootNodeIndex)) {
                Node localNode = m_localNode;
                localNode.setNodeIndex(m_lastSaved);
                m_nativeStream.reset(localNode);
                // The rewind reads the context at the saved position into the caller's node and
                // clears m_isDone, because data lies ahead again.
                m_nativeStream.nextContext(context);
                m_lastSaved.clear();
                m_isDone = false;
            }
        }

        boolean wasFound = false;
        while (!m_isDone) {
            m_current.assume(context.m_index);
            // Contexts that precede the parent cannot match and are skipped.
            if (context.m_index.isBefore(m_parent.m_index)) {
                m_isDone = !m_nativeStream.nextContext(context);
                continue;
            }
            Node peekNode = loadLocalNode();
            peekNode.m_index.assume(m_current);
            peekNode.m_depth = context.m_depth;

            if (m_containmentTest.contains(peekNode, this)) {
                m_wasAccepted = true;
                wasFound = true;
                break;
            }
            if (m_parent.contains(m_current)) {
                // initialize optimization cache
                if (m_lastSaved.isNegative()) {
                    // Only the first rejected context is kept, so a rewind restarts from the
                    // earliest rejected position.
                    m_lastSaved.assume(m_current);
                }
                m_isDone = !m_nativeStream.nextContext(context);
                continue;
            }
            else if (m_current.isAfterOrEqual(m_parent.m_index)) {
                // A context at or after the parent that the parent does not contain ends the
                // search. It stays in the caller's node, and the false flag makes the next call
                // reuse it.
                m_wasAccepted = false;
                break;
            }
        }
        return wasFound;
    }

    public final void reset(Node context) throws TLException {
        m_lastSaved.clear();
        m_parentContextId.clear();
        m_isDone = false;
        m_wasAccepted = true;
        m_nativeStream.reset(context);
    }

    public void resetContent(Node context) throws TLException {
        m_nativeStream.resetContent(context);
    }

    public final void refresh() throws TLException {
        m_lastSaved.clear();
        m_current.clear();
        m_wasAccepted = true;
        m_isDone = false;
        m_nativeStream.refresh();
    }

    public final void blockHeaderOptimizations() {
        m_nativeStream.blockHeaderOptimizations();
    }

    public final boolean save(Node node) {
        return m_nativeStream.save(node);
    }
}
