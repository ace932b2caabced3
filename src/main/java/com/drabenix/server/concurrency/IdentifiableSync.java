package com.drabenix.server.concurrency;

// A sync whose acquire, attempt and release calls carry the identity of the lock holder
public interface IdentifiableSync
{

	public abstract void acquire(Object activeLock) throws InterruptedException;
	/**
	 * Returns true if acquired within msecs milliseconds, false otherwise.
	 */
	public abstract boolean attempt(long msecs, Object activeLock) throws InterruptedException;
	public abstract void release(Object activeLock);
}
