package com.drabenix.util.ntask;

import java.util.ArrayDeque;

/**
 * An unsynchronized first-in first-out queue of objects.
 */
public final class Queue {

	private final ArrayDeque<Object> m_items = new ArrayDeque<Object>();

	public void queue(Object item) {
		m_items.addLast(item);
	}

	/** The oldest item, removed from the queue, or null when the queue is empty. */
	public Object dequeue() {
		return m_items.pollFirst();
	}

	public boolean isEmpty() {
		return m_items.isEmpty();
	}

	public int size() {
		return m_items.size();
	}
}
