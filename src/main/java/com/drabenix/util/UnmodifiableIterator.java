package com.drabenix.util;

import java.util.Iterator;

/**
 * Wraps an iterator so that its elements cannot be removed through it.
 */
public class UnmodifiableIterator<T> implements Iterator<T> {

	private final Iterator<? extends T> m_iterator;

	public UnmodifiableIterator(Iterator<? extends T> iterator) {
		m_iterator = iterator;
	}

	public boolean hasNext() {
		return m_iterator.hasNext();
	}

	public T next() {
		return m_iterator.next();
	}
}
