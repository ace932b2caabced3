/*
 * Merges several child streams into one sequence ordered by node index and always serves from the
 * child whose pending context comes first. Pending contexts sit in m_context, with their streams
 * at the same positions in m_mux, arranged as a binary min-heap over the first m_active slots
 * using order(). refresh() peeks every child, moves those that have a context to the front, and
 * heapifies. nextContext() reads from the root child, peeks its next context and sifts it down, or
 * drops the child from the heap when it has none. All m_size streams must be added before
 * create(), associate(), mark() or refresh().
 */
package com.drabenix.xquery.tlx.streaming;

import com.drabenix.error.TLException;
import com.drabenix.xquery.tlx.Node;
import com.drabenix.xquery.tlx.NodeIndex;
import com.drabenix.xquery.tlx.SequenceProfile;
import com.drabenix.xquery.tlx.canonical.CanonicalData;

public class StepMUXStream extends AbstractNativeStream {

  private final Node[] m_context;

  private final NativeStream[] m_mux;

  private final int m_size;

  private int m_active;

  /**
   * Child that served the last nextContext(); null until then, and nextNode() and resetContent()
   * need it set.
   */
  private NativeStream m_current;

  private final NodeIndex m_localIndex;

  public StepMUXStream(SequenceProfile streamProfile, int size) {
    super(streamProfile);

    assert size > 1 : "StepMUXStream(): must contain at least two " +
    		                       "streams.";
    // An even size gets one extra slot holding a maximum index, so heapUpdate's right-child read
    // stays in bounds and never wins. With size 4 and four active streams, slot 1 compares its
    // children in slots 3 and 4.
    m_context = new Node[size + ((size & 1) == 0 ? 1 : 0)];
    m_mux = new NativeStream[size];
    m_size = size;
    m_active = 0;
    m_current = null;

    m_localIndex = new NodeIndex();

    for (int i = 0; i < size; i++) {
      m_context[i] = new Node(m_tlxQueryState);
    }
    if ((size & 1) == 0) {
      m_context[size] = new Node(m_tlxQueryState);
      m_context[size].m_index.assumeMax();
    }
  }

  public final void create() throws TLException {
    for (int i = 0; i < m_size; ++i) {
      m_mux[i].create();
    }
  }

  public final void associate(CanonicalData canonicalData) {
    for (int i = 0; i < m_size; ++i) {
      m_mux[i].associate(canonicalData);
    }
  }

  public final void mark(NodeIndex index) throws TLException {
    for (int i = 0; i < m_size; ++i) {
      m_mux[i].mark(index);
    }
  }

  public final boolean nextContext(Node context) throws TLException {
    // m_active counts the streams still in the heap.
    if (m_active == 0)
      return false;
    m_current = m_mux[0];
    // The root's context goes straight to the caller. True is returned without checking the
    // child's result, because the heap only holds children whose peek succeeded.
    m_current.nextContext(context);
    // The child's next pending context replaces the root entry. If it has one, the root sifts
    // down; otherwise the root is swapped with the last active slot and the heap shrinks.
    if (m_current.peekContext(m_context[0])) {
      heapUpdate(0);
    }
    else {
      heapDelete();
    }
    return true;
  }

  public final boolean peekContext(Node context) {
    // Slot 0, the root, holds the earliest pending context. With no active stream nothing is
    // reported.
    if (m_active < 1)
      return false;
    context.assume(m_context[0]);
    return true;
  }

  public final boolean nextNode(Node node) throws TLException {
    assert m_current != null : "StepMUXStream::nextNode(): m_current is null.";
    return m_current.nextNode(node);
  }

  public final void reset(Node node) throws TLException {
    // Use a local index and then assume the value on the node this avoids
    // unwanted side-effects with the potentially later assumeMax() method.
    NodeIndex index = m_localIndex.assumeMax();

    for (int i = 0; i < m_size; ++i) {
      // Every child resets the caller's node in turn, and its index is read before the next child
      // overwrites it; indexes 9, 4 and 6 give 4.
      m_mux[i].reset(node);
      NodeIndex localIndex = node.m_index;
      if (localIndex.isBefore(index)) {
        index.assume(localIndex);
      }
    }
    // Releases contexts and refreshes children without peeking or rebuilding the heap, so m_active
    // is left as it was.
    refresh(false);

    node.setNodeIndex(index);
  }

  public final void resetContent(Node node) throws TLException {
    assert m_current != null : "StepMUXStream::resetContent(): " +
                                              "m_current is null.";
    m_current.resetContent(node);
  }

  public final void refresh() throws TLException {
    refresh(true);
  }

  public final void close() {
    for (int i = 0; i < m_size; ++i) {
      m_mux[i].close();
    }
    for (int i = 0; i < m_size; ++i) {
      m_context[i].release();
      m_context[i] = null;
    }
  }

  public final void blockHeaderOptimizations() {
    for (int i = 0; i < m_size; ++i) {
      m_mux[i].blockHeaderOptimizations();
    }
  }

  public final void add(NativeStream nativeStream) {
    // Streams are stored at m_active, so before the first refresh() this counts the streams added.
    assert m_active < m_size : "StepMUXStream::add(): too many streams.";
    assert nativeStream != null : "StepMUXStream::add(): nativeStream " +
                                  "is null.";
    m_mux[m_active] = nativeStream;
    m_active++;

    nativeStream.blockHeaderOptimizations();
  }

  protected void heapUpdate(int delta) {
    // The 0-based slot becomes 1-based, so c is the 1-based left child. The children sit in
    // 0-based slots c - 1 and c, and p is the 0-based parent; for slot 0, slots 1 and 2 are
    // compared.
    delta++;
    int c = delta << 1;
    while (c <= m_active) {
      int p = c - 1 >> 1;

      NodeIndex p1 = m_context[p].m_index;
      NodeIndex c1 = m_context[c - 1].m_index;
      NodeIndex c2 = m_context[c].m_index;

      // Picks the earlier child; sifting stops once that child is not before the parent.
      if (order(c1, c2)) {
        if (!order(c1, p1))
          return;
      }
      else {
        c++;
        if (!order(c2, p1))
          return;
      }
      // After the swap, c - 1 is the slot just filled, and doubling c moves on to that slot's
      // children.
      swap(p, c - 1);
      c <<= 1;
    }
  }

  protected void heapDelete() {
    m_active--;
    Node node = m_context[0];
    NativeStream nativeStream = m_mux[0];
    // The last active entry moves into the root, and the exhausted stream with its node lands just
    // past the active range.
    m_context[0] = m_context[m_active];
    m_context[m_active] = node;
    m_mux[0] = m_mux[m_active];
    m_mux[m_active] = nativeStream;
  }

  protected boolean order(NodeIndex a, NodeIndex b) {
    // Strict comparison, so equal indexes never cause a swap.
    return a.isBefore(b);
  }

  private void swap(int p1, int p2) {
    Node node = m_context[p1];
    m_context[p1] = m_context[p2];
    m_context[p2] = node;
    NativeStream nativeStream = m_mux[p1];
    m_mux[p1] = m_mux[p2];
    m_mux[p2] = nativeStream;
  }

  protected final void refresh(boolean refreshStreams) throws TLException {
    for (int i = 0; i < m_size; ++i) {
      // Each node is released before its child refreshes, so no context from the previous pass is
      // held.
      m_context[i].release();
      m_mux[i].refresh();
    }

    if (refreshStreams) {
      m_active = 0;
      for (int i = 0; i < m_size; i++) {
        // A child with a pending context is swapped, with its stream, into the next active slot. A
        // child without one gets a maximum index so it sorts last.
        if (m_mux[i].peekContext(m_context[i])) {
          if (m_active < i)
            swap(m_active, i);
          m_active++;
        }
        else {
          m_context[i].m_index.assumeMax();
        }
      }
      // Sifts down from the last possible parent to the root; with 3 active streams, slots 1 and
      // then 0 are visited.
      for (int i = m_active - 1 >> 1; i >= 0; i--) {
        heapUpdate(i);
      }
    }
  }
}
