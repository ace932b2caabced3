package com.drabenix.util;

import java.util.ArrayDeque;

/**
 * An unsynchronised first-in first-out queue.
 */
public class ObjectQueue {

	private ArrayDeque<Object> m_queue = new ArrayDeque<Object>();

	public void enqueue(Object item) {
		m_queue.addLast(item);
	}

	/** Removes and returns the oldest item, or null when empty. */
	public Object dequeue() {
		return m_queue.pollFirst();
	}

	/** The oldest item, or null when empty. */
	public Object peek() {
		return m_queue.peekFirst();
	}

	public int size() {
		return m_queue.size();
	}

	/** Empties the queue, keeping its storage for reuse. */
	public void reset() {
		m_queue.clear();
	}

	/** Empties the queue and gives up its storage. */
	public void clear() {
		m_queue = new ArrayDeque<Object>();
	}
}
