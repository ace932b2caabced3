/*
 * Wraps a NativeStream and logs an entry trace and an exit trace around each positioning call,
 * passing arguments and results through unchanged. Each traced method calls the logger, then the
 * wrapped stream, then the logger again, so the two records bracket the delegated work. A
 * TLException from the wrapped stream propagates before the exit trace is written.
 */
package com.drabenix.xquery.tlx.streaming;

import com.drabenix.error.TLException;
import com.drabenix.xquery.tlx.Node;
import com.drabenix.xquery.tlx.NodeIndex;
import com.drabenix.xquery.tlx.SequenceProfile;
import com.drabenix.xquery.tlx.TLXQueryLogger;

public class NativeStreamTracer extends AbstractStreamWrapper {
  protected final TLXQueryLogger m_logger;

  public NativeStreamTracer(SequenceProfile streamProfile, NativeStream stream) {
    super(streamProfile, stream);
    // The logger is read from the inherited query state, so it can only be fetched after super()
    // has run.
    m_logger = m_tlxQueryState.getLogger();
  }

  public void mark(NodeIndex index) throws TLException {
    m_logger.traceMethodEntry(m_stream, "mark", index);
    m_stream.mark(index);
    m_logger.traceMethodExit(m_stream, "mark", index);
  }

  public boolean nextContext(Node context) throws TLException {
    // A null context fails here, before anything is delegated.
    m_logger.traceMethodEntry(m_stream, "nextContext", context.m_index);
    boolean isContext = m_stream.nextContext(context);
    // The exit trace reads context.m_index again after the call, so it records whatever index the
    // wrapped stream left on that node.
    m_logger.traceMethodExit(m_stream, "nextContext", context.m_index);
    return isContext;
  }

  public boolean peekContext(Node context) throws TLException {
    m_logger.traceMethodEntry(m_stream, "peekContext", context.m_index);
    boolean isContext = m_stream.peekContext(context);
    m_logger.traceMethodExit(m_stream, "peekContext", context.m_index);
    return isContext;
  }

  public boolean nextNode(Node node) throws TLException {
    m_logger.traceMethodEntry(m_stream, "nextNode", node.m_index);
    boolean isContext = m_stream.nextNode(node);
    m_logger.traceMethodExit(m_stream, "nextNode", node.m_index);
    return isContext;
  }

  public void reset(Node node) throws TLException {
    m_logger.traceMethodEntry(m_stream, "reset", node.m_index);
    m_stream.reset(node);
    m_logger.traceMethodExit(m_stream, "reset", node.m_index);
  }

  public void resetContent(Node node) throws TLException {
    m_logger.traceMethodEntry(m_stream, "resetContent", node.m_index);
    m_stream.resetContent(node);
    m_logger.traceMethodExit(m_stream, "resetContent", node.m_index);
  }

}
