package com.drabenix.util.scheduler;

/**
 * A counting semaphore; a permit may be released by another thread than the one that acquired it.
 */
public final class Semaphore extends java.util.concurrent.Semaphore {

	private static final long serialVersionUID = 1L;

	public Semaphore(int permits) {
		super(permits);
	}
}
