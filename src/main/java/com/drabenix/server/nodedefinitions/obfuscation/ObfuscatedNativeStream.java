/*
 * Wraps a native stream and skips each node whose field number is set in the filter vector,
 * releasing every node it skips.
 */
package com.drabenix.server.nodedefinitions.obfuscation;

import com.drabenix.error.TLException;
import com.drabenix.util.BitVector;
import com.drabenix.xquery.tlx.Node;
import com.drabenix.xquery.tlx.streaming.DelegatingNativeStream;
import com.drabenix.xquery.tlx.streaming.NativeStream;

class ObfuscatedNativeStream extends DelegatingNativeStream {

  private final BitVector m_filter;

  ObfuscatedNativeStream(NativeStream next,BitVector filter) {
    super(next);
    m_filter = filter;
  }

  public boolean nextContext(Node node) throws TLException {
    boolean n;
    while((n=super.nextContext(node))==true && m_filter.test(node.getFieldNumber())) {
      node.release();
    }
    return n;
  }

  public boolean nextNode(Node node) throws TLException {
    boolean n = super.nextNode(node);
    // A filtered node's deeper followers are released too, dropping its subtree; e.g. a hidden
    // node at depth 2 skips depth-3 nodes until depth 2 or less, which is tested again.
    while(n==true && m_filter.test(node.getFieldNumber())) {
      node.release();
      int depth = node.getDepth();
      n = super.nextNode(node);
      while(n==true && depth<node.getDepth()) {
        node.release();
        n = super.nextNode(node); 
      }
    }
    return n;
  }

}
