package com.drabenix.xquery.tlx.streaming;

import com.drabenix.error.TLException;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.tlx.Node;
import com.drabenix.xquery.tlx.NodeIndex;
import com.drabenix.xquery.tlx.canonical.CanonicalData;

/**
 * Defines general NativeStream behavoir.
 */
public interface NativeStream
{
    /**
     * The number of items or bytes to stream out in each
     * user space fill buffer.
     */
    public static final int WINDOW_SIZE = 4096;
    
    /**
     * As a value for maximum arguments, this represents
     * that retrieval should continue to the end of the
     * current context.
     */
    public static final int UNSET = -1;

    /**
     * Creates the cursor.
     * @throws TLException
     * if there is a persistence error.
     */
    public void create()
    throws TLException;

    /**
     * Initializes this stream's ancestor non-parent root.
     * @param qr
     * the query runtime.
     * @param contextNode
     * the ancestor non-parent root.
     */
    public void initialize(final QueryRuntime qr,
                           final Node contextNode);

    /**
     * Associates the supplied canonical data instance with this cursor.
     * @param canonicalData
     * the canonical data.
     */
    public void associate(final CanonicalData canonicalData);

    /**
     * Marks the start of the next context.
     * @param nodeIndex
     * the current start node index.
     * @throws TLException
     * if there is a persistence error.
     */
    public void mark(final NodeIndex nodeIndex)
    throws TLException;

    /**
     * Attempts to move to the next node having the supplied definition.
     * @param contextNode
     * the desired context node.
     * @return
     * <code>true</code> if there is a context,
     * <code>false</code> if there are no more
     * contexts to stream.
     * @throws TLException
     * if there is a persistence error.
     */
    public boolean nextContext(final Node contextNode)
    throws TLException;

    /**
     * Determines whether there is another context.
     * @param contextNode
     * the desired context node.
     * @return
     * <code>true</code> if there is a context,
     * <code>false</code> if there is no next context.
     * @throws TLException
     * if there is a persistence error.
     */
    public boolean peekContext(final Node contextNode)
    throws TLException;

    /**
     * Attempts to move to the next node within the current context.
     * @param contextNode
     * the context node as identified on the last call to nextContext().
     * @return
     * <code>true</code> if there is a node,
     * <code>false</code> if all nodes have been streamed.
     * @throws TLException
     * if there is a persistence error.
     */
    public boolean nextNode(final Node contextNode)
    throws TLException;

    /**
     * Prepares this stream for the resetting of a single context.
     * @param contextNode
     * the ancestor non-parent root.
     * @throws TLException
     * if there is a persistence error.
     */
    public void reset(final Node contextNode)
    throws TLException;
	
    /**
     * Prepares this stream for the resetting of multi-field content.
     */
    public void resetContent(final Node contextNode)
    throws TLException;

    /**
     * Prepares this stream for restreaming of a previously created closure.
     * @throws TLException
     * if there is a persistence error.
     */
    public void refresh()
    throws TLException;

    /**
     * Closes this stream.
     */
    public void close();

    /**
     * Stops any probe-related optimization of wrapped streams.
     */
    public void blockHeaderOptimizations();
    
    /**
     * Returns all future contexts to this stream's parent
     * and deletes this stream's state.
     * @return
     * <code>true</code> if this stream was suspended/closed,
     * <code>false</code> otherwise.
     */
    public boolean save(final Node destinationNode);
    
    /**
     * Returns the stream profile for this stream.
     * @return
     * the StreamProfile instance.
     */
    public StreamProfile getProfile();
}
