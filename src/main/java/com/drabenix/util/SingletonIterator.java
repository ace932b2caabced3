/*
 * Iterates over exactly one item, which may be null, then reports exhaustion.
 */
package com.drabenix.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An iterator over one object.
 */
public class SingletonIterator<T> implements Iterator<T> {

	private T m_item;
	private boolean m_done;

	public SingletonIterator(T item) {
		m_item = item;
	}

	public boolean hasNext() {
		return !m_done;
	}

	public T next() {
		if (m_done)
			throw new NoSuchElementException();
		m_done = true;
		T item = m_item;
		// Drops the reference so the iterator stops keeping the item reachable.
		m_item = null;
		return item;
	}
}
