/*
 * A stateless singleton whose inherited defaults report no items: hasNext and next return false.
 */
package com.drabenix.xquery.io;

/**
 * The empty sequence.
 */
public final class EmptySequence extends AbstractInputSequence {
	private static final EmptySequence INSTANCE = new EmptySequence();

	private EmptySequence() {}

	public static InputSequence getInstance() {
		return INSTANCE;
	}
}
