package com.drabenix.xquery.io;

/**
 * An InputSequence that adds behaviour to another one.
 */
public interface InputSequenceDecorator extends InputSequence {
	/** The sequence this one decorates. */
	InputSequence getInputSequence();

	/** The sequence this one decorates (the same as getInputSequence). */
	default InputSequence getWrapped() {
		return getInputSequence();
	}
}
