package com.drabenix.server.batch;

import com.drabenix.xquery.QueryRuntime;

/**
 * Verify the storages for consistence. If needed they can be
 * fixed by this object itself. If the verification needs the query
 * runtime to run a storage operation it can be passed in.
 */
public interface StorageVerifiable {
    /**
     * Verify the given resource for consistence.
     */
    void verify(QueryRuntime runtime);

    /**
     * Indicates whether to throw an exception, DatabaseNotFoundException
     * for instance.
     */
    boolean shouldThrowException();
}
