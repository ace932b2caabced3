/*
 * Holds two values set once at construction; null is stored like any value.
 */
package com.drabenix.util;

/**
 * Two values held together.
 */
public class Pair<A, B> {

	private final A m_a;
	private final B m_b;

	public Pair(A a, B b) {
		m_a = a;
		m_b = b;
	}

	public A getA() {
		return m_a;
	}

	public B getB() {
		return m_b;
	}
}
