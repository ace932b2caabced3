package com.drabenix.util;

/**
 * Parses decimal ints straight from character sequences.
 */
public final class SimpleIntParser {

	private SimpleIntParser() {
	}

	/**
	 * The value of an optionally signed decimal number.
	 * @throws NumberFormatException if the text is empty, holds other characters or overflows an int
	 */
	public static int parseInt(CharSequence text) {
		int length = text.length();
		int i = length > 0 && (text.charAt(0) == '-' || text.charAt(0) == '+') ? 1 : 0;
		if (i == length)
			throw new NumberFormatException("not a number: \"" + text + '"');
		boolean negative = text.charAt(0) == '-';
		long value = 0;
		for (; i < length; i++) {
			int digit = Character.digit(text.charAt(i), 10);
			if (digit < 0)
				throw new NumberFormatException("not a number: \"" + text + '"');
			value = value * 10 + digit;
			if (value > (long) Integer.MAX_VALUE + 1)
				throw new NumberFormatException("out of range: \"" + text + '"');
		}
		value = negative ? -value : value;
		if (value > Integer.MAX_VALUE)
			throw new NumberFormatException("out of range: \"" + text + '"');
		return (int) value;
	}
}
