/*
 * The singleton less-than operator, which uses the inherited per-type feature lookup.
 */
package com.drabenix.xquery.operator;

/**
 * The less-than operator (&lt; and lt).
 */
public final class LessThan extends ComparisonOperator {

	private static final LessThan INSTANCE = new LessThan();

	private LessThan() {
		super("lt");
	}

	public static LessThan getInstance() {
		return INSTANCE;
	}

	/**
	 * Swapping the operands turns a < b into b > a.
	 */
	public Operator flip() {
		return GreaterThan.getInstance();
	}
}
