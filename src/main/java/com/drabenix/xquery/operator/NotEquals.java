/*
 * The singleton inequality operator, which uses the inherited per-type feature lookup.
 */
package com.drabenix.xquery.operator;

/**
 * The inequality operator (!= and ne).
 */
public final class NotEquals extends ComparisonOperator {

	private static final NotEquals INSTANCE = new NotEquals();

	private NotEquals() {
		super("ne");
	}

	public static NotEquals getInstance() {
		return INSTANCE;
	}

	/**
	 * Inequality does not depend on operand order, so the flip is the same instance.
	 */
	public Operator flip() {
		return NotEquals.getInstance();
	}
}
