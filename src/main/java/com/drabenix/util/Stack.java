package com.drabenix.util;

import java.util.ArrayList;
import java.util.EmptyStackException;

/**
 * An unsynchronised last-in first-out stack.
 */
public class Stack<E> {

	private final ArrayList<E> m_elements = new ArrayList<E>();

	public void push(E element) {
		m_elements.add(element);
	}

	/** Removes and returns the top element; throws EmptyStackException when empty. */
	public E pop() {
		if (m_elements.isEmpty())
			throw new EmptyStackException();
		return m_elements.remove(m_elements.size() - 1);
	}

	/** The top element; throws EmptyStackException when empty. */
	public E peek() {
		if (m_elements.isEmpty())
			throw new EmptyStackException();
		return m_elements.get(m_elements.size() - 1);
	}

	public boolean isEmpty() {
		return m_elements.isEmpty();
	}

	public int size() {
		return m_elements.size();
	}

	public void clear() {
		m_elements.clear();
	}
}
