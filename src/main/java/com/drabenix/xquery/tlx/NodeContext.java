package com.drabenix.xquery.tlx;

import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xquery.tlx.containment.Context;

/**
 * Context impl for XDM node items.
 * Generic contexts are present in the data model
 * layer with more detailed contexts defined in
 * tlx/containment.
 *
 * <b>NOTE:</b> All Context objects should be assumed
 * to be ordered positionally, laster in the set
 * is a descendent of earlier.
 */
public final class NodeContext
    implements Context
{
    /**
     * The index of the node at the start of the span. Must be
     * the originating node's position or an inclusive descendent.
     */
    public final NodeIndex m_index;

    /**
     * The index of the node (imaginary or actual) that follows
     * the last node in the span. Must be the following node's
     * position of an inclusive descendent of an exclusive
     * ancestor.
     */
    public final NodeIndex m_nextIndex;

    /**
     * The length or depth of the span. The starting node's depth.
     */
    public int m_depth;



    /**
     * Initialized for use or pooling.
     */
    public NodeContext() {
        // Each context owns its two index objects; clear() then marks the start index empty and
        // sets the depth to -1.
        m_index = new NodeIndex();
        m_nextIndex = new NodeIndex();
        clear();
    }

    /**
     * Creates a copy of another context.
     */
    public NodeContext(final NodeContext other) {
        // this() allocates fresh indices first, so the copy takes the other's values without
        // sharing its NodeIndex objects.
        this();
        assume(other);
    }

    /**
     * Creates and attaches a new context to the given index.
     */
    public NodeContext(final NodeIndex nodeIndex,
                       final NodeIndex nextNodeIndex,
                       final int depth)
    {
        // Copies the given indices, so later changes to the caller's objects do not reach this
        // context.
        m_index = new NodeIndex(nodeIndex);
        m_nextIndex = new NodeIndex(nextNodeIndex);
        m_depth = depth;
    }



    public final int getDepth() {
        return m_depth;
    }

    public final NodeIndex getNodeIndex() {
        return m_index;
    }

    public final NodeIndex getNextNodeIndex() {
        return m_nextIndex;
    }



    public boolean contains(final NodeIndex nodeIndex) {
        // Start is inclusive and end is exclusive. A next index equal to NodeIndex.MAX (index and
        // fraction both matching) leaves the span open-ended.
        return
            nodeIndex.isAfterOrEqual(m_index) &&
            (
                //non-inclusive end values must be checked by binding
                //document's topology data
                nodeIndex.isBefore(m_nextIndex) ||
                m_nextIndex.isInfinite()
            );
    }

    /**
     * Is this context fully after the given context.
     */
    public final boolean after(final Context rightContext) {
        // Compares against the other context's exclusive end, so a start equal to that end counts
        // as after.
        return m_index.isAfterOrEqual(rightContext.getNextNodeIndex());
    }

    /**
     * Is this context index after the given index.
     */
    public final boolean isAfter(final NodeIndex rightIndex) {
        return m_index.isAfter(rightIndex);
    }

    /**
     * Is this context index after or equal to the given index.
     */
    public final boolean isAfterOrEqual(final NodeIndex rightIndex) {
        return m_index.isAfterOrEqual(rightIndex);
    }



    /**
     * Copies the context of another TLX node.
     *
     * @param node a TLX node context to assume.
     */
    public final void assume(final NodeContext node) {
        assert (node != null):
            "NodeContext::assume(): node is null.";

        // Assuming itself is a no-op.
        if (node != this) {
            m_index.assume(node.m_index);
            m_nextIndex.assume(node.m_nextIndex);
            m_depth = node.m_depth;
        }
    }

    /**
     * Copies the context of an XQuery item that has been
     * bound to a TLX node.
     *
     * @param node an XQuery node-bound item to assume.
     */
    public final void assume(final Node node) {
        assert (node != null):
            "NodeContext::assume(): node is null.";

        m_index.assume(node.m_index);
        m_nextIndex.assume(node.m_nextIndex);
        m_depth = node.m_depth;
    }

    /**
     * Copies this context on its own.
     */
    public final NodeContext copy() {
        return new NodeContext(m_index, m_nextIndex, m_depth);
    }



    /**
     * Copies into the owned start index and returns that live object, not a copy.
     */
    public final NodeIndex setNodeIndex(final NodeIndex nodeIndex) {
        assert (nodeIndex != null):
            "NodeContext::setNodeIndex(): index is null.";
        return m_index.assume(nodeIndex);
    }

    public final NodeIndex setNextNodeIndex(final NodeIndex nextNodeIndex) {
        assert (nextNodeIndex != null):
            "NodeContext::setNextNodeIndex(): index is null.";
        return m_nextIndex.assume(nextNodeIndex);
    }

    /**
     * Reuses this context's own index objects rather than allocating new ones, and returns this
     * for chaining.
     */
    public final NodeContext attach(final NodeIndex nodeIndex,
                                    final NodeIndex nextNodeIndex,
                                    final int depth)
    {
        m_index.assume(nodeIndex);
        m_nextIndex.assume(nextNodeIndex);
        m_depth = depth;

        return this;
    }

    /**
     * Is this a context to nowhere?
     */
    public final boolean isEmpty() {
        // Only the start index is checked; the next index and depth are ignored.
        return m_index.isEmpty();
    }

    /**
     * Clears the context.
     *
     * @return this context.
     */
    public final NodeContext clear() {
        m_index.clear();
        m_nextIndex.clear();
        m_depth = -1;
        return this;
    }

    /**
     * Produces a debugging or log-ready representation of this context.
     * Should never be used in performance application. 
     */
    public String toString() {
        final UnsyncStringBuffer buf = new UnsyncStringBuffer();
        buf.append("fn(").append(m_index.getField()).append(")");
        buf.append("index[" + m_index.m_index + "]");
        buf.append("next-index[" + m_nextIndex.m_index + "]");
        buf.append("depth(").append(m_depth).append(")");
        return buf.toString();
    }
} // end public final class NodeContext
