package com.drabenix.xquery.tlx.filter;

import com.drabenix.error.TLException;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xquery.tlx.Node;
import com.drabenix.xquery.tlx.NodeIndex;
import com.drabenix.xquery.tlx.SequenceProfile;
import com.drabenix.xquery.tlx.streaming.AbstractStreamWrapper;
import com.drabenix.xquery.tlx.streaming.NativeStream;

/**
 * Passes on only the nodes the FilterSelector accepts. A node whose value arrives in several
 * fragments is first joined into one value when the filter needs whole values for that field.
 */
public class FilteredNativeStream extends AbstractStreamWrapper
{
  private final FilterSelector m_nodeFilter;
  /**
   * Index of the last context node accepted by nextContext. peekContext moves the cursor back to
   * it after looking ahead.
   */
  private final NodeIndex m_lastContextIndex;
  private final NodeIndex m_localIndex;
  private final UnsyncStringBuffer m_unsyncStringBuffer;

  public FilteredNativeStream(SequenceProfile profile, NativeStream nativeStream, FilterSelector nodeFilter)
  {
    super(profile, nativeStream);

    assert(nativeStream != null): "FilteredNativeStream(): nativeStream is null.";
    assert(nodeFilter != null):     "FilteredNativeStream(): nodeFilter is null.";

    m_nodeFilter = nodeFilter;
    m_lastContextIndex = new NodeIndex();
    m_localIndex = new NodeIndex();
    m_unsyncStringBuffer = new UnsyncStringBuffer();
  }

  public final boolean nextContext(Node node) throws TLException
  {
    boolean accepted = false;

    // Rejected nodes are dropped. This returns false only when the wrapped stream runs out with no
    // node accepted.
    while(m_stream.nextContext(node))
    {
      NodeIndex index = node.m_index;

      if(!node.m_isComplete)
      {
        if(m_nodeFilter.areWholeValuesRequired(index.getField()))
        {
          // streaming does not read whole values, read the value now.
          accumulate(node);
        }
      }

      if(m_nodeFilter.filter(null, node))
      {
        m_lastContextIndex.assume(index);
        accepted = true;

        break;
      }
    }

    return accepted;
  }

  public final boolean peekContext(Node node) throws TLException
  {
    if(m_stream.peekContext(node))
    {
      boolean nodeAccepted = false;

      // An incomplete value is filtered here only if the filter accepts partial values. Otherwise
      // the lookahead below goes through nextContext, which accumulates it.
      if(node.m_isComplete || !m_nodeFilter.areWholeValuesRequired(node.getFieldNumber()))
      {
        if(m_nodeFilter.filter(null, node))
        {
          nodeAccepted = true;
        }
      }

      if(nodeAccepted)
      {
        return true;
      }
    }

    // It is possible to peek context of size 1 (e.g. a variable expression on the left)
    // A filtered node can be fetched again.
    // But in multi node case, the condition here becomes like first node was already filtered.
    m_localIndex.assume(m_lastContextIndex);

    // may contain fields
    boolean accepted = nextContext(node);

    // we have to recover the cursor to where it was before
    m_stream.mark(m_localIndex);

    // nextContext overwrote m_lastContextIndex during the lookahead. Put back the saved index so
    // the peek leaves no trace.
    m_lastContextIndex.assume(m_localIndex);

    return accepted;
  }

  public final boolean nextNode(Node node) throws TLException
  {
    boolean accepted = false;

    while(m_stream.nextNode(node))
    {
      // Did we get all value data (if we don't have a terminal token or error)?
      if(!node.m_isComplete)
      {
        if(m_nodeFilter.areWholeValuesRequired(node.getFieldNumber()))
        {
          // streaming does not read whole values, read the value now.
          accumulate(node);
        }
        // whole value reading is not required, service field value will be
        // streamed through
      }

      if(m_nodeFilter.filter(null, node))
      {
        accepted = true;

        break;
      }
    }

    return accepted;
  }

  /**
   * Reads the remaining fragments of the node's value into one buffer. On return the node is
   * complete and holds the whole value.
   */
  private void accumulate(Node node) throws TLException
  {
    assert(node != null): "FilteredNativeStream::accumulate(): node is null.";
    assert(m_nodeFilter.areWholeValuesRequired(node.getFieldNumber())): "FilteredNativeStream::accumulate(): whole values are not required.";
    assert(node.m_value != null): "FilteredNativeStream::accumulate(): node has no value.";

    // The buffer is shared across calls, so it is cleared before the first fragment is added.
    m_unsyncStringBuffer.clear();
    m_unsyncStringBuffer.append(node.m_value);
    node.m_value.release();
    node.m_value = null;

    while(!node.m_isComplete)
    {
      // Each call delivers the next fragment of the same value, until m_isComplete turns true.
      boolean nodeAvailable = m_stream.nextNode(node);

      assert(nodeAvailable): "FilteredNativeStream::accumulate(): node is truncated.";
      assert(node.m_value != null): "FilteredNativeStream::accumulate(): node has no value.";

      m_unsyncStringBuffer.append(node.m_value);
      node.m_value.release();
    }

    // The node gets its own copy, since the shared buffer is cleared on the next call.
    node.m_value = m_unsyncStringBuffer.copy(true);
  }
}
