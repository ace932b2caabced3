/*
 * Filters contexts from a wrapped native stream using a parent node and a containment test, and
 * serves as the Context that the test queries. Index, depth and containment answers come from
 * m_context. The next index is found by peeking the wrapped stream into one reusable local node.
 * Lifecycle and node calls (create, initialize, associate, mark, peekContext, nextNode, close)
 * pass straight to the wrapped stream, while subclasses supply nextContext, reset and refresh.
 */
package com.drabenix.xquery.tlx.streaming.manytomany;

import com.drabenix.error.TLException;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.tlx.Node;
import com.drabenix.xquery.tlx.NodeIndex;
import com.drabenix.xquery.tlx.SequenceProfile;
import com.drabenix.xquery.tlx.canonical.CanonicalData;
import com.drabenix.xquery.tlx.containment.ContainmentTest;
import com.drabenix.xquery.tlx.containment.Context;
import com.drabenix.xquery.tlx.streaming.AbstractNativeStream;
import com.drabenix.xquery.tlx.streaming.NativeStream;

abstract class AbstractManyToManyStream extends AbstractNativeStream implements Context {
    protected final NativeStream m_nativeStream;
    protected final Node         m_parent;
    protected final ContainmentTest m_containmentTest;
    /**
     * getNodeIndex, getDepth and contains all dereference this node, so it must hold a node before
     * any of them is called.
     */
    protected Node m_context;
    protected Node       m_peek;

    protected AbstractManyToManyStream(SequenceProfile profile, 
                                       NativeStream nativeStream,
                                       Node parent,
                                       ContainmentTest containmentTest) {
        super(profile);
        assert nativeStream != null : "AbstractManyToManyStream(): nativeStream is null.";
        assert parent != null : "AbstractManyToManyStream(): parent is null.";
        assert containmentTest != null : "AbstractManyToManyStream(): containmentTest is null.";
        m_nativeStream = nativeStream;
        m_parent = parent;
        m_containmentTest = containmentTest;
    }

    public final NodeIndex getNodeIndex() {
        return m_context.m_index;
    }

    public final int getDepth() {
        return m_context.m_depth;
    }

    /**
     * Peeks without consuming anything. The wrapped stream fills the shared local node, and both
     * end of stream and a TLException map to NodeIndex.MAX, so callers see a failure the same way
     * as exhaustion.
     */
    public final NodeIndex getNextNodeIndex() {
        try {
            Node peek = loadLocalNode();
            if (m_nativeStream.peekContext(peek)) {
                return peek.m_index;
            }
            return NodeIndex.MAX;
        }
        catch (TLException e) {
            return NodeIndex.MAX;
        }
    }

    public final boolean contains(NodeIndex index) {
        return m_context.contains(index);
    }

    public final void create() throws TLException {
        m_nativeStream.create();
    }

    public final void initialize(QueryRuntime queryRuntime, Node parent) {
        m_nativeStream.initialize(queryRuntime, parent);
    }

    public final void associate(CanonicalData canonicalData) {
        m_nativeStream.associate(canonicalData);
    }

    public final void mark(NodeIndex mark) throws TLException {
        m_nativeStream.mark(mark);
    }

    public final boolean peekContext(Node context) throws TLException {
        return m_nativeStream.peekContext(context);
    }

    public final boolean nextNode(Node node) throws TLException {
        return m_nativeStream.nextNode(node);
    }

    public final void close() {
        m_nativeStream.close();
    }

    /**
     * Creates the node once and returns the same instance on every call, so each caller overwrites
     * whatever the previous caller left in it.
     */
    protected final Node loadLocalNode() {
        if (m_peek == null) {
            m_peek = new Node(m_tlxQueryState);
        }
        return m_peek;
    }
}
