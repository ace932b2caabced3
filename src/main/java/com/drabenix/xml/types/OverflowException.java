package com.drabenix.xml.types;

/**
 * Thrown when a value does not fit the range of the type it is converted to.
 */
public class OverflowException extends ArithmeticException {

	private static final long serialVersionUID = 1L;

	public OverflowException(String message) {
		super(message);
	}

	/** The value {@code value} is out of the range of type {@code typeName}. */
	public static OverflowException outOfRange(Object value, String typeName) {
		return new OverflowException(value + " is out of the range of xs:" + typeName);
	}
}
