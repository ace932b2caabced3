/*
 * Holds shared character sequences as constants; the class has no instances.
 */
package com.drabenix.util;

/**
 * Frequently used character sequences.
 */
public final class StringConstants {

	/** "*". */
	public static final CharArrayReference ASTERISK = new CharString("*");

	private StringConstants() {
	}
}
