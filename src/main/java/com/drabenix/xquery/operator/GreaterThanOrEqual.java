/*
 * The singleton greater-or-equal operator. Its store feature comes from the inherited per-type
 * lookup.
 */
package com.drabenix.xquery.operator;

/**
 * The greater-or-equal operator (&gt;= and ge).
 */
public final class GreaterThanOrEqual extends ComparisonOperator {

	private static final GreaterThanOrEqual INSTANCE = new GreaterThanOrEqual();

	private GreaterThanOrEqual() {
		super("ge");
	}

	public static GreaterThanOrEqual getInstance() {
		return INSTANCE;
	}

	/**
	 * Swapping the operands turns a >= b into b <= a.
	 */
	public Operator flip() {
		return LessThanOrEqual.getInstance();
	}
}
