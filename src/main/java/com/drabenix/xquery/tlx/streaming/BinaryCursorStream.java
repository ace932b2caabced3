/*
 * Reads binary-encoded nodes from a native node cursor into the inherited byte buffer. open marks
 * the starting index and fetches the first node, and each stream call refills the whole buffer
 * from the current mark.
 */
package com.drabenix.xquery.tlx.streaming;

import com.drabenix.error.TLException;
import com.drabenix.xquery.tlx.Node;
import com.drabenix.xquery.tlx.NodeIndex;
import com.drabenix.xquery.tlx.TLXQueryEnvironment;
import com.drabenix.xquery.tlx.jni.JXNodeCursor;

public class BinaryCursorStream extends AbstractBinaryStream {

    private final JXNodeCursor m_cursor;

    public BinaryCursorStream(TLXQueryEnvironment queryEnvironment, JXNodeCursor nodeCursor) {
        super(queryEnvironment);
        assert (nodeCursor != null) : "BinaryCursorStream(): nodeCursor is null.";

        m_cursor = nodeCursor;
    }

    public boolean open(NodeIndex index, Node init) throws TLException {
        mark(index);
        return nextNode(init);
    }

    public void close() {
        // A release error is not propagated, because close declares no checked exception; it
        // surfaces only through the assertion.
        try {
        	m_cursor.release();
        } catch (TLException message) {
            assert (false) : message.getMessage();
        }
    }

    protected boolean stream() throws TLException {
        boolean b = (m_cursor.stream(m_mark, m_bytes, m_offset, m_bytes.length, m_streamProfile) >= 0);
        // The mark is cleared after every call, so only the first refill after mark carries the
        // index that open set.
        m_mark.clear();
        return b;
    }
}
