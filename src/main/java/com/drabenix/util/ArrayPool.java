package com.drabenix.util;

import java.lang.reflect.Array;

import com.drabenix.util.npool.BaseObjectPool;

/**
 * A pool of equally sized primitive arrays (byte[], char[], ...), made by the pool factory and set up with
 * {@link #initialize(Class, int)} before the first checkout.
 */
public class ArrayPool extends BaseObjectPool {

	private Class<?> m_elementType;
	private int m_size;

	/** Sets the element type ({@code byte.class}, {@code char.class}, ...) and length of the arrays. */
	public void initialize(Class<?> elementType, int size) {
		m_elementType = elementType;
		m_size = size;
	}

	protected Object createContent() {
		if (m_elementType == null)
			throw new IllegalStateException("ArrayPool " + this + " is not initialized");
		return Array.newInstance(m_elementType, m_size);
	}

	/** Only arrays of the pool's type and length come back into use. */
	protected boolean validateContent(Object content) {
		return content != null && content.getClass().getComponentType() == m_elementType
			&& Array.getLength(content) == m_size;
	}

	/** The next user overwrites what it reads, so returned arrays are kept as they are. */
	protected void resetContent(Object content) {
	}

	protected void expireContent(Object content) {
	}
}
