package com.drabenix.server.xquery.update;

import com.drabenix.error.TLException;
import com.drabenix.xquery.tlx.TLXQueryEnvironment;
import com.drabenix.xquery.tlx.streaming.NodeCursorStream;

/**
 * This interface enables an xquery class to access native storage through
 * a node cursor stream.
 */

public interface NativeCursorStreamable {

    /**
     * This method gets the node stream cursor. The method can throw a
     * native exception.
     *
     * @return a reference to the stream cursor.
     *
     * @throws TLException if a native exception is caught.
     */

    public NodeCursorStream getCursor() throws TLException;

    /**
     * This method returns the xquery environment associated with the cursor.
     *
     * @return a reference to the environment.
     */

    public TLXQueryEnvironment getNativeEnvironment();
}
