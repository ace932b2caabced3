package com.drabenix.server.jni.pool;

/**
 * Java based generic Mutex implementation.
 */
public final class JMutex implements TLXMutex
{
	/**
	 * The current owner of the mutex.
	 */
	private Thread m_owner = null;

	/**
	 * The lock count. If the mutex has been locked once or more by the owner
	 * thread then no other waiting thread can lock this mutex.
	 */
	private int m_count = 0;

	/**
	 * Locks the mutex. If it has been locked by another thread then the calling
	 * thread waits till the thread which holds this mutex unlocks it.
	 */
	public final synchronized void lock()
	{
		// for catching the interruption,
		// though it never occurs, but in order not
		// to miss any, we will keep remember...
		boolean interrupted = false;

		// The loop re-checks ownership after every wake-up, because another waiter may have taken
		// the mutex first. The owning thread never waits, so it can lock again (reentrant).
		while ( m_owner != null && m_owner != Thread.currentThread() )
		{
			try
			{
			   // up to here it was synchronized since the method
			   // is synchronized, but here we wait to be notified
			   // by some others and release the lock while waiting...
			   // later on when notified (by unlock) and after owner == null,
			   // we will proceed...
				wait();
			}
			catch ( InterruptedException e )
			{
				// An interrupt does not abort the wait. It is only remembered, and restored once
				// the mutex is held.
				interrupted = true;
			}
		}

		m_owner = Thread.currentThread();
		// Each lock by the owner raises the count. For example, two locks give a count of 2 and
		// need two unlocks before another thread can enter.
		++m_count;

		// previously we have caught the interruption
		// now it is time to give the interruption status
		// to the thread...
		if ( interrupted ) Thread.currentThread().interrupt();
	}

	/**
	 * Releases the mutex.
	 */
	public final synchronized void unlock()
	{
		// This also fires for the owner's extra unlock after the count has reached zero, since the
		// owner is then null.
		if ( m_owner != Thread.currentThread() )
		{
			// client has sent unlock more than the number
			// of locks to prevent the it...
			throw new IllegalMonitorStateException( "Not the owner" );
		}

		--m_count;

		// if the lock count drops to zero then the mutex
		// can be owned by other threads. So we need to
		// notify waiters...
		if ( m_count == 0 )
		{
			m_owner = null;
			// This wakes a single waiter, which re-runs its loop and takes ownership.
			notify();
		}
	}

	/**
	 * Retrieves the lock count for the mutex.
	 * @return int the lock count for the mutex.
	 */
	public final synchronized int getCount() { return m_count; }
}
