package com.drabenix.server.adapter;

import com.drabenix.error.TLException;
import com.drabenix.xquery.QueryRuntime;

/**
 * Adapter error handling entry point.
 * <p>
 */
public interface AdapterFaultTolerant {

    /**
     * callback method to handle fault tolerance.
     * @param queryRuntime
     * @throws TLException
     */
    void handleError(final QueryRuntime queryRuntime)
        throws TLException;

}
