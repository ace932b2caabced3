package com.drabenix.xquery.io;

import com.drabenix.error.TLException;

/**
 * A sequence that can also be read node by node through a NodeIterator.
 */
public interface Iterable {
	/** Says whether the reader will iterate (true) or store the content at once (false). */
	void useIteration(boolean iterated) throws TLException;

	/** The iterator over the content, or null when the sequence offers none. */
	NodeIterator getIterator() throws TLException;
}
