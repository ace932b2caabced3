/*
 * Defines a read/write lock pair whose syncs take a holder identity.
 */
package com.drabenix.server.concurrency;

public interface IdentifiableReadWriteLock
{

    public IdentifiableSync writeLock();

    public IdentifiableSync readLock();
}
