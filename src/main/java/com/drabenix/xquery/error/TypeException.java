package com.drabenix.xquery.error;

/**
 * Type errors of the XQuery engine (an operand or argument of the wrong type, an unknown type
 * name); codes are "xq-type-NNNNN".
 */
public class TypeException extends XQueryException {

	private static final long serialVersionUID = 1L;

	public TypeException(int number, String w3cCode, String text) {
		super("xq-type-" + pad(number), w3cCode, text);
	}

	public static TypeException unknownType(String name) {
		return new TypeException(10051, "XPST0051", "unknown type " + name);
	}

	/** A value of the wrong type where the expected one is named. */
	public static TypeException mismatch(String found, String expected) {
		return new TypeException(10004, "XPTY0004", "a value of type " + found + " where " + expected + " is required");
	}

	/** Operands a comparison or arithmetic operator does not accept. */
	public static TypeException operands(String operator, String left, String right) {
		return new TypeException(10005, "XPTY0004", "operator " + operator + " is not defined for " + left + " and " + right);
	}

	public static TypeException notNode(String what) {
		return new TypeException(10019, "XPTY0019", what + " must be a sequence of nodes");
	}

	public static TypeException ebv(String found) {
		return new TypeException(10006, "FORG0006", "no effective boolean value for " + found);
	}
}
