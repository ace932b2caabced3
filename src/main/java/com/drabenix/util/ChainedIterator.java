/*
 * Yields each element of the first iterator, then of the rest in argument order; hasNext passes
 * over drained iterators, so next needs no prior hasNext call.
 */
package com.drabenix.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Runs through several iterators one after the other.
 */
public class ChainedIterator<T> implements Iterator<T> {

	private final Iterator<? extends T>[] m_rest;
	private Iterator<? extends T> m_current;
	private int m_next;

	@SafeVarargs
	public ChainedIterator(Iterator<? extends T> first, Iterator<? extends T>... rest) {
		m_current = first;
		m_rest = rest;
	}

	public boolean hasNext() {
		// Loops so that several empty iterators in a row are all skipped in one call.
		while (!m_current.hasNext()) {
			if (m_next >= m_rest.length)
				return false;
			m_current = m_rest[m_next++];
		}
		return true;
	}

	public T next() {
		if (!hasNext())
			throw new NoSuchElementException();
		return m_current.next();
	}
}
