/*
 * Drives a wrapped stream from a preselected list of node ids. refresh() searches a UniqueIdSet
 * for the entry whose document URI matches the current query state, keeps that entry's ids as
 * NodeIndex values, and refreshes the wrapped stream. Each nextContext() then marks the wrapped
 * stream at the next id and asks it for a context, returning false once the ids run out. The id
 * set must come from the constructor or target(), and a wrapped stream must be set through
 * decorate() before refresh() or any read.
 */
package com.drabenix.xquery.tlx.streaming;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.types.NodeId;
import com.drabenix.xquery.io.cursor.UniqueIdSet;
import com.drabenix.xquery.tlx.Node;
import com.drabenix.xquery.tlx.NodeIndex;
import com.drabenix.xquery.tlx.SequenceProfile;

import java.util.Iterator;

public class RandomAccessNativeStream extends AbstractStreamWrapper {

  /**
   * Iterator over the set's entries; refresh() keeps advancing the same iterator, and only
   * target() replaces it.
   */
  private Iterator m_uniqueIdSet;

  private UniqueIdSet.Entry m_currentDocument;

  private NodeIndex[] m_currentDocumentNodeIds;

  /**
   * Number of ids loaded by the last refresh(); nextContext() stops once m_nodeIdOffset reaches
   * it.
   */
  private int m_nodeIdCount;

  private int m_nodeIdOffset;

  private final Node m_localNode;

  public RandomAccessNativeStream(SequenceProfile streamProfile) {
    // Without an id set, target() must be called before refresh().
    this(streamProfile, null);
  }

  public RandomAccessNativeStream(SequenceProfile streamProfile, UniqueIdSet uniqueIdSet) {
    super(streamProfile);

    // Allow nulls here and use a targeting function instead.
    m_uniqueIdSet = uniqueIdSet != null ? uniqueIdSet.iterator() : null;

    // Allocate a local node for resets.
    m_localNode = new Node(m_tlxQueryState);
  }

  public void target(UniqueIdSet uniqueIdSet) {
    m_uniqueIdSet = uniqueIdSet.iterator();
  }

  /**
   * Replaces the wrapped stream and returns this wrapper, so the result can stand in wherever the
   * passed stream was used.
   */
  public NativeStream decorate(NativeStream stream) {
    m_stream = stream;
    return this;
  }

  public boolean nextContext(Node context) throws TLException {
    if (m_nodeIdOffset < m_nodeIdCount) {
      // The offset moves past the id used, so each id leads to exactly one context request.
      NodeIndex nodeIndex = m_currentDocumentNodeIds[m_nodeIdOffset++];
      mark(nodeIndex);
      return m_stream.nextContext(context);
    }

    // The streams are exhausted.
    return false;
  }

  public boolean peekContext(Node context) throws TLException {
    if (m_nodeIdOffset < m_nodeIdCount) {
      // The offset is not advanced, so the following nextContext() marks the same id again.
      NodeIndex nodeIndex = m_currentDocumentNodeIds[m_nodeIdOffset];
      mark(nodeIndex);
      return m_stream.nextContext(context);
    }

    // The streams are exhausted.
    return false;
  }

  public boolean nextNode(Node node) throws TLException {
    return super.nextNode(node);
  }

  public void reset(Node node) throws TLException {
    assert node != null : "Reset node is null.";
    assert node.m_index.getIndex() == 0 : "Reset should always reset the index to zero.";

    m_nodeIdOffset = 0;
    // Rewinds to the first loaded id through the local node, so refresh() must have loaded at
    // least one id; the caller's node itself is not modified.
    m_localNode.setNodeIndex(m_currentDocumentNodeIds[0]);
    m_stream.reset(m_localNode);
  }

  public void refresh() throws TLException {
    assert m_uniqueIdSet != null : "The UniqueIdSet must not be null.";

    // The URI to match is the current document URI of the query state.
    CharArrayReference documentURI = m_tlxQueryState.getDocumentURI(false);

    m_nodeIdOffset = 0;
    m_nodeIdCount = 0;
    // The iterator is shared across refreshes, so entries passed over here are not seen again. If
    // no entry matches the document URI, the count stays zero and no ids are read.
    while (m_uniqueIdSet.hasNext()) {
      m_currentDocument = (UniqueIdSet.Entry) m_uniqueIdSet.next();
      if (m_currentDocument.getDocumentURI().equals(documentURI)) {
        // Get the node index array.
        m_nodeIdCount = m_currentDocument.getSize();
        NodeId[] documentNodeIds = m_currentDocument.getNodeIdentifiers();
        m_currentDocumentNodeIds = new NodeIndex[m_nodeIdCount];
        for (int i = 0; i < m_nodeIdCount; ++i) {
          NodeId nodeId = documentNodeIds[i];
          // Each id is cast to NodeIndex, so the entry must hold NodeIndex objects at runtime or
          // the cast throws.
          m_currentDocumentNodeIds[i] = new NodeIndex((NodeIndex) nodeId);
        }

        // Done.
        break;
      }
    }

    // The wrapped stream is refreshed even when no entry matched; in that case nextContext()
    // returns false straight away.
    m_stream.refresh();
  }

  public void close() {
    // The wrapped stream is closed once and then dropped, so a second close() does nothing.
    if (m_stream != null) {
      m_stream.close();
      m_stream = null;
    }
  }
}
