package com.drabenix.server.lock;

import com.drabenix.error.TLException;

/**
 * Abstraction for Lock Objects..
 */
public interface Lock
{

	/**
	 * Acquires a lock object
	 * 
	 * @return true if it acquires the lock object, false if it can not.
	 */
	public boolean acquire() throws TLException;

	/**
	 * Checks the lock object
	 * 
	 * @return true if some process is locks the object, false if not.
	 */
	public boolean isLocked();

	/**
	 * Releases a lock object
	 */
	public void release() throws TLException;

}
