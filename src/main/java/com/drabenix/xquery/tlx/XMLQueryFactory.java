package com.drabenix.xquery.tlx;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.tlx.jni.JXJoinQuery;
import com.drabenix.xquery.tlx.jni.JXQuery;

/**
 * This factory creates the links to TLX.
 */
public interface XMLQueryFactory {
    /**
     * Acquire a file handle for the data available in the given URI.
     *
     * @param queryRuntimeEnv currently running query
     * @param uri data to read is available in this URI
     */
    TLXFileHandle acquireFileHandle(QueryRuntime queryRuntimeEnv, CharArrayReference uri)
        throws TLException;

    /**
     * Acquire a <code>JXQuery</code> object from the factory
     *
     * @param queryLevelTLXId TLXId created at the (pre-query) level
     * @return a <code>JXQuery</code> object that can be used to execute a query
     * @throws TLException if there is a problem creating the query object.
     */
    JXQuery acquireXMLQuery(int queryLevelTLXId, long cacheKey) throws TLException;

    /**
     * Release the <code>JXQuery</code> to the factory so that it can be re-used for a later query.
     *
     * @param jxQuery Object that is being released back to the Factory
     * @throws TLException if there is a problem releasing the query object.
     */
    void releaseXMLQuery(JXQuery jxQuery)
        throws TLException;

    /**
     * Acquire a <code>JXJoinQuery</code> object from the factory
     *
     * @param queryLevelTLXId TLXId created at the (pre-query) level
     * @return a <code>JXJoinQuery</code> object that can be used to execute a query
     * @throws TLException if there is a problem creating the query object.
     */
    JXJoinQuery acquireXMLJoinQuery(int queryLevelTLXId, long cacheKey) throws TLException;

    /**
     * get the client id
     */
    long getTLXClientId() throws TLException;

    /**
     * get session id 
     */
    long getSessionId() throws TLException;

    /**
     * get the update lock time out value
     */
    int getUpdateLockTimeout();
	
}
