package com.drabenix.xquery.compile;

/**
 * The argument expressions of a function call, as a built-in function's compile-time hooks
 * ({@link com.drabenix.xquery.functions.Decorator}, {@link com.drabenix.xquery.functions.Simplifier})
 * receive them.
 */
public interface ArgumentList {

	int getCount();

	/** The argument at the index, from 0. */
	Sequence argumentAt(int index);
}
