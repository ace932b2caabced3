/*
 * The singleton equality operator. Its store feature comes from the inherited type lookup, and
 * flipping returns itself.
 */
package com.drabenix.xquery.operator;

/**
 * The equality operator (= and eq).
 */
public final class Equals extends ComparisonOperator {

	private static final Equals INSTANCE = new Equals();

	private Equals() {
		super("eq");
	}

	public static Equals getInstance() {
		return INSTANCE;
	}

	public Operator flip() {
		return Equals.getInstance();
	}
}
