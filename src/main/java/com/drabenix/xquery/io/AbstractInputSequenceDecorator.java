package com.drabenix.xquery.io;

/**
 * Base of decorators that wrap one fixed InputSequence and override some of its calls.
 */
public abstract class AbstractInputSequenceDecorator extends InputSequenceWrapper {
	protected AbstractInputSequenceDecorator(InputSequence sequence) {
		super(sequence);
	}
}
