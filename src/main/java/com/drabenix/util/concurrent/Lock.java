package com.drabenix.util.concurrent;

/**
 * A lock held by an owner object (not a thread), so work handed between threads can keep it.
 */
public interface Lock {

	/** Waits until the lock is free or already held by {@code owner}, then takes it. */
	void lock(Object owner);

	/** Gives back one hold of {@code owner}. */
	void unlock(Object owner);
}
