/*
 * Reads nodes through a native node cursor into the inherited character array and interprets them
 * with the mixed canonical form. Reads start from a position recorded by mark(). Opening a node or
 * context is a mark followed by the first read. close() releases both the cursor and the buffer.
 */
package com.drabenix.xquery.tlx.streaming;

import com.drabenix.error.TLException;
import com.drabenix.xquery.tlx.Node;
import com.drabenix.xquery.tlx.NodeIndex;
import com.drabenix.xquery.tlx.TLXQueryEnvironment;
import com.drabenix.xquery.tlx.canonical.MixedCanonicalForm;
import com.drabenix.xquery.tlx.jni.JXNodeCursor;

public class NodeCursorStream extends AbstractCharacterStream {

  private final JXNodeCursor m_cursor;

  public NodeCursorStream(TLXQueryEnvironment env, JXNodeCursor cursor) {
    super(env);
    assert cursor != null : "NodeCursorStream(): nodeCursor is null.";

    m_cursor = cursor;

    // Use mixed canonical form.
    m_canonicalData = MixedCanonicalForm.getInstance();
  }

  /**
   * Positions at index and returns the result of the first nextNode() from there.
   */
  public boolean openNode(NodeIndex index, Node node) throws TLException {
    mark(index);
    return nextNode(node);
  }

  public boolean openContext(NodeIndex index, Node context) throws TLException {
    mark(index);
    return nextContext(context);
  }
  
  public void mark(NodeIndex index) throws TLException {
    // Inherited state is refreshed before the index is recorded, so the new mark is what the next
    // stream() call passes to the cursor.
    super.refresh();
    m_mark.assume(index);
  }
  
  public void close() {
    assert m_buffer != null : "NodeCursorStream::close(): no outstanding buffer.";
    
    try {
      m_cursor.release();
    }
    catch (TLException tlx) {
      // A failed cursor release is reported only through the assertion; the buffer is still
      // released and dropped afterwards.
      assert false : tlx.getMessage();
    }
    m_buffer.release();
    m_buffer = null;
  }
  
  protected boolean stream(int amount) throws TLException {
  	// Any non-negative result from the cursor counts as success. The mark is cleared after every
  	// call, so it steers only the first fetch after mark().
  	boolean returnValue=m_cursor.stream(m_mark, m_array, m_offset, amount, m_streamProfile) >= 0;
    m_mark.clear();
  	return returnValue;
  }
}
