package com.drabenix.util.concurrent;

/**
 * A {@link Lock} its owner may take several times; it is free again after as many unlocks.
 */
public class ReentrantLock implements Lock {

	private Object m_owner;
	private int m_holds;

	public synchronized void lock(Object owner) {
		boolean interrupted = false;
		while (m_owner != null && m_owner != owner) {
			try {
				wait();
			} catch (InterruptedException e) {
				interrupted = true;
			}
		}
		m_owner = owner;
		m_holds++;
		if (interrupted)
			Thread.currentThread().interrupt();
	}

	/** @throws IllegalMonitorStateException if {@code owner} does not hold the lock */
	public synchronized void unlock(Object owner) {
		if (m_owner != owner)
			throw new IllegalMonitorStateException("lock not held by " + owner);
		if (--m_holds == 0) {
			m_owner = null;
			notifyAll();
		}
	}
}
