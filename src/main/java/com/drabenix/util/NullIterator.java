/*
 * Hands out an empty iterator for any element type; no instances are made.
 */
package com.drabenix.util;

import java.util.Collections;
import java.util.Iterator;

/**
 * The empty iterator.
 */
public final class NullIterator {

	private NullIterator() {
	}

	public static <T> Iterator<T> getInstance() {
		return Collections.emptyIterator();
	}
}
