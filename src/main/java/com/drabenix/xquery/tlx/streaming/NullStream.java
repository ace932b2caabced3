/*
 * Provides one shared, stateless stream that never yields a node or context. Positioning and
 * lifecycle calls do nothing, and every read or save reports false. The private constructor means
 * it is reached only through getInstance().
 */
package com.drabenix.xquery.tlx.streaming;

import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.tlx.Node;
import com.drabenix.xquery.tlx.NodeIndex;
import com.drabenix.xquery.tlx.canonical.CanonicalData;

public class NullStream implements NativeStream {

  private static final NullStream INSTANCE =
      new NullStream();

  /**
   * One profile object is shared by every caller of getProfile().
   */
  private static final StreamProfile PROFILE = new StreamProfile();

  private NullStream() {
    // Nothing to do.
  }

  public final void create() {
    // Nothing to do.
  }
  
  public final void initialize(QueryRuntime runtime, Node node) {
    //Nothing to do
  }
  
  public final void associate(CanonicalData canonicalData) {
    // Nothing to do.
  }

  public final void mark(NodeIndex index) {
    // Nothing to do.
  }

  public final boolean nextContext(Node context) {
    return false;
  }
  
  public final boolean peekContext(Node context) {
    return false;
  }
  
  public final boolean nextNode(Node node) {
    return false;
  }
  
  public final void reset(Node node) {
    // The node's index becomes the maximum, so a merging stream that keeps the smallest index
    // after reset, such as StepMUXStream, never takes its position from this stream.
    node.m_index.assumeMax();
  }
  
  public void resetContent(Node node) {
    // Nothing to do.
  }
  
  public final void refresh() {
    // Nothing to do.
  }
  
  public final void close() {
    // Nothing to do.
  }
  
  public final void blockHeaderOptimizations() {
    // Nothing to do.
  }

  public final boolean save(Node node) {
    return false;
  }
  
  public StreamProfile getProfile() {
    return PROFILE;
  }

  public static NullStream getInstance() {
    return INSTANCE;
  }

}
