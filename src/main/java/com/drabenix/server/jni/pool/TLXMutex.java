package com.drabenix.server.jni.pool;

/**
 * Defines interfaces and behaviour for the native OS mutex/critical section
 * objects.
 */
public interface TLXMutex
{
	/**
	 * Locks the mutex for excluse access to the resources guarded by the mutex.
	 */
	public void lock();

	/**
	 * Releases the lock on the mutex.
	 */
	public void unlock();

	/**
	 * Retrieves the lock count of the mutex.
	 * 
	 * @return int the lock count of the mutex.
	 */
	public int getCount();

}
