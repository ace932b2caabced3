package com.drabenix.xquery.io;

import com.drabenix.xquery.io.pushdown.Restrictable;

/**
 * An InputSequence that adds behaviour to another one, and takes the predicates pushed down to it.
 */
public interface InputSequenceDecorator extends InputSequence, Restrictable {
	/** The sequence this one decorates. */
	InputSequence getInputSequence();

	/** The sequence this one decorates (the same as getInputSequence). */
	default InputSequence getWrapped() {
		return getInputSequence();
	}
}
