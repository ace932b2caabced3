/*
 * Merges a fixed maximum number of child streams, each tagged with a depth, by taking contexts
 * from them in turn. add() registers children, order() sorts them deepest first, and refresh()
 * must run before reading: it clears each header and preloads the first child's context.
 * nextContext() then cycles m_current through the headers, and nextNode() and resetContent() act
 * on the child chosen last. Each header remembers the last index it saw and the last one it handed
 * out, so a child can hand out its current context again, when that node contains the previous
 * header's last index, instead of advancing.
 */
package com.drabenix.xquery.tlx.streaming;

import com.drabenix.error.TLException;
import com.drabenix.xquery.tlx.Node;
import com.drabenix.xquery.tlx.NodeIndex;
import com.drabenix.xquery.tlx.SequenceProfile;
import com.drabenix.xquery.tlx.canonical.CanonicalData;

import java.util.Arrays;
import java.util.Comparator;

public class ReverseMUXStream extends AbstractNativeStream {

  private final Header[] m_mux;

  /**
   * m_size counts the headers added so far; m_current is the header used last and stays -1 until
   * the first nextContext() after refresh().
   */
  private int m_size;

  private int m_current;

  /**
   * Child chosen by the last nextContext(); nextNode() reads from it.
   */
  private NativeStream m_stream;

  private final Node m_localNode;

  private static final Comparator DEPTH_COMPARATOR = new DepthComparator();

  public ReverseMUXStream(SequenceProfile streamProfile, int size) {
    super(streamProfile);

    m_mux = new Header[size];
    m_size = 0;
    m_current = -1;

    // Allocate a local node for setting resets.
    m_localNode = new Node(m_tlxQueryState);
  }

  public final void create() throws TLException {
    for (int i = 0; i < m_size; ++i) {
      m_mux[i].m_nativeStream.create();
    }
  }

  public final void associate(CanonicalData canonicalData) {
    for (int i = 0; i < m_size; ++i) {
      m_mux[i].m_nativeStream.associate(canonicalData);
    }
  }

  public final void mark(NodeIndex index) throws TLException {
    for (int i = 0; i < m_size; ++i) {
      Header header = m_mux[i];
      header.m_nativeStream.mark(index);
    }
  }

  public final boolean nextContext(Node context) throws TLException {
    boolean isContext = false;

    // Get the next candidate from the last output.
    m_current = (m_current + 1) % m_size;
    Header header = m_mux[m_current];
    m_stream = header.m_nativeStream;
    if (!header.m_isEmpty) {
      Node node = header.m_context;
      NodeIndex nodeIndex = node.m_index;
      // The first header's context was preloaded by refresh(). While its last index is negative,
      // that context is returned without advancing the child.
      if (m_current == 0) {
        if (header.m_lastIndex.isNegative()) {
          header.m_lastIndex.assume(nodeIndex);
          header.m_lastAcceptedIndex.assume(nodeIndex);
          context.assume(node);
          return !header.m_isEmpty;
        }
      }
      else if (nodeIndex.equals(header.m_lastIndex) &&
               nodeIndex.isAfter(header.m_lastAcceptedIndex) &&
               node.contains(m_mux[m_current - 1].m_lastIndex)) {
        // The context is unchanged since the last pull, has not been handed out yet, and contains
        // the previous header's last index. It is returned again rather than advanced: the child's
        // content is reset at the node's index bumped once, then the same node is emitted and
        // recorded as accepted.
        m_localNode.setNodeIndex(nodeIndex).bump();
        m_stream.resetContent(m_localNode);
        context.assume(node);
        header.m_lastAcceptedIndex.assume(nodeIndex);
        return true;
      }
      // Otherwise the child advances into the header's node, and both last indexes follow that
      // node's index. The header is marked empty once the child reports no more contexts.
      header.m_isEmpty = !m_stream.nextContext(node);
      header.m_lastIndex.assume(nodeIndex);
      header.m_lastAcceptedIndex.assume(nodeIndex);
      context.assume(node);
      isContext = !header.m_isEmpty;
    }
    return isContext;
  }

  public final boolean peekContext(Node context) throws TLException {
    // Before the first nextContext() the answer is the first header's preloaded context; after
    // that the current child is asked directly.
    if (m_current < 0) {
      context.assume(m_mux[0].m_context);
      return !m_mux[0].m_isEmpty;
    }
    else {
      return m_mux[m_current].m_nativeStream.peekContext(context);
    }
  }

  public final boolean nextNode(Node node) throws TLException {
    assert m_stream != null :
        "ReverseMUXStream::nextNode(): m_stream is null.";
    return m_stream.nextNode(node);
  }

  public final void reset(Node node) throws TLException {
    // The minimum starts at the maximum index, so the reset position of any child lowers it.
    NodeIndex nodeIndex = m_localNode.m_index;
    nodeIndex.assumeMax();

    for (int i = 0; i < m_size; ++i) {
      Header header = m_mux[i];
      // Every child resets the same node, and its index is read before the next child overwrites
      // it; children leaving indexes 7 and 3 give 3.
      header.m_nativeStream.reset(node);
      NodeIndex localIndex = node.m_index;
      header.refresh();
      if (localIndex.isBefore(nodeIndex))
        nodeIndex.assume(localIndex);
    }
    // refresh() preloads the first header again before the caller's node receives the minimum.
    refresh();

    node.setNodeIndex(nodeIndex);
  }

  public final void resetContent(Node node) throws TLException {
    assert m_current >= 0 && m_current < m_mux.length :
        "ReverseMUXStream::resetContent(): m_current out of range.";
    m_mux[m_current].m_nativeStream.resetContent(node);
  }

  public final void refresh() throws TLException {
    for (int i = 0; i < m_size; ++i) {
      Header header = m_mux[i];
      Node node = header.m_context;
      NativeStream nativeStream = header.m_nativeStream;
      node.release();
      // Each header's node is released before its child is refreshed, and then the header's
      // indexes and empty flag are cleared.
      nativeStream.refresh();
      header.refresh();
    }

    // Move in the first candidate.
    Header header = m_mux[0];
    // Only the first header is preloaded. m_current goes back to -1, so the next nextContext()
    // starts at header 0.
    header.m_isEmpty = !header.m_nativeStream.nextContext(header.m_context);
    m_current = -1;
  }

  public final void close() {
    // Each child is closed and each header's node is released; m_size is left unchanged.
    for (int i = 0; i < m_size; ++i) {
      m_mux[i].m_nativeStream.close();
      m_mux[i].m_context.release();
    }
  }

  public final void blockHeaderOptimizations() {
    for (int i = 0; i < m_size; ++i) {
      m_mux[i].m_nativeStream.blockHeaderOptimizations();
    }
  }

  public final void add(int depth, NativeStream nativeStream) {
    assert m_size < m_mux.length :
        "StepMUXStream::add(): too many streams.";
    assert nativeStream != null :
        "StepMUXStream::add(): nativeStream is null.";
    // Each header gets its own context node; capacity is fixed by the size passed to the
    // constructor.
    m_mux[m_size] = new Header(depth, new Node(m_tlxQueryState), nativeStream);
    ++m_size;

    // Header optimizations are blocked on every child as it is added.
    nativeStream.blockHeaderOptimizations();
  }

  public final void order() {
    // After sorting, header 0 is the deepest child; depths 1, 3, 2 become 3, 2, 1.
    Arrays.sort(m_mux, DEPTH_COMPARATOR);
  }

  private static final class Header {

    private final int m_depth;

    private final Node m_context;

    private final NativeStream m_nativeStream;

    private boolean m_isEmpty;

    // The last indexes are used to prevent duplicating contexts
    // in the non-accepting streams.
    private final NodeIndex m_lastIndex;

    private final NodeIndex m_lastAcceptedIndex;

    public Header(int depth, Node context, NativeStream nativeStream) {
      assert depth >= 0 : "Header(): depth is negative.";
      assert context != null : "Header(): context is null.";
      assert nativeStream != null : "Header(): nativeStream is null.";

      m_depth = depth;
      m_context = context;
      m_nativeStream = nativeStream;
      // The accepted index starts at -1 and the last index at a default NodeIndex until refresh()
      // clears both.
      m_lastAcceptedIndex = new NodeIndex(-1);
      m_lastIndex = new NodeIndex();
    }

    public void refresh() {
      // Run on every refresh and reset, so each cycle starts with no remembered indexes and the
      // header not empty.
      m_lastIndex.clear();
      m_lastAcceptedIndex.clear();
      m_isEmpty = false;
    }
  }

  private static final class DepthComparator implements Comparator {

    /**
     * Reverses the natural order so greater depths sort first; equal depths compare as 0, and the
     * stable Arrays.sort keeps them in the order they were added.
     */
    public final int compare(Object a, Object b) {
      int depthA = ((Header) a).m_depth;
      int depthB = ((Header) b).m_depth;
      if (depthA < depthB)
        return 1;
      if (depthA > depthB)
        return -1;
      return 0;
    }
  }
}
