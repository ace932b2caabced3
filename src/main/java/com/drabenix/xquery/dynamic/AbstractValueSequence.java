package com.drabenix.xquery.dynamic;

import com.drabenix.error.TLException;
import com.drabenix.xquery.io.AbstractInputSequence;

/**
 * Base of input sequences of computed atomic values (search results, word lists): a subclass
 * gives hasNext/next, the current value and its type, and how to start over.
 */
public abstract class AbstractValueSequence extends AbstractInputSequence {

	protected AbstractValueSequence() {
	}

	/** Starts over (see {@link #resetImpl()}). */
	public void reset() throws TLException {
		resetImpl();
	}

	/** Moves back before the first value. */
	protected abstract void resetImpl() throws TLException;
}
