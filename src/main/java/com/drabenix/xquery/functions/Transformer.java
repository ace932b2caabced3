package com.drabenix.xquery.functions;

/**
 * Constants of calls the engine makes into Java methods.
 */
public final class Transformer {
	/** Argument list of a call that takes none. */
	public static final Object[] EMPTY_ARGS = new Object[0];

	private Transformer() {}
}
