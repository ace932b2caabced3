/*
 * The singleton greater-than operator. Its store feature comes from the inherited per-type lookup.
 */
package com.drabenix.xquery.operator;

/**
 * The greater-than operator (&gt; and gt).
 */
public final class GreaterThan extends ComparisonOperator {

	private static final GreaterThan INSTANCE = new GreaterThan();

	private GreaterThan() {
		super("gt");
	}

	public static GreaterThan getInstance() {
		return INSTANCE;
	}

	/**
	 * Swapping the operands turns a > b into b < a.
	 */
	public Operator flip() {
		return LessThan.getInstance();
	}
}
