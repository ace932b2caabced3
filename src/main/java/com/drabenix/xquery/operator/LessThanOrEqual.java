/*
 * The singleton less-or-equal operator, which uses the inherited per-type feature lookup.
 */
package com.drabenix.xquery.operator;

/**
 * The less-or-equal operator (&lt;= and le).
 */
public final class LessThanOrEqual extends ComparisonOperator {

	private static final LessThanOrEqual INSTANCE = new LessThanOrEqual();

	private LessThanOrEqual() {
		super("le");
	}

	public static LessThanOrEqual getInstance() {
		return INSTANCE;
	}

	/**
	 * Swapping the operands turns a <= b into b >= a.
	 */
	public Operator flip() {
		return GreaterThanOrEqual.getInstance();
	}
}
