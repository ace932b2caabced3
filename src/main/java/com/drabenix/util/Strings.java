package com.drabenix.util;

import java.util.Enumeration;

import com.drabenix.xml.types.XSString;

/**
 * Static helpers over strings and {@link CharSequence}s ({@link CharArrayReference}s included). Equality,
 * order and hash codes are those of {@link String} applied to the characters.
 */
public final class Strings implements CharacterConstants {

	private Strings() {
	}

	/** The length, 0 for null. */
	public static int lengthOf(CharSequence s) {
		return s == null ? 0 : s.length();
	}

	/** {@link String#hashCode()} of the characters. */
	public static int hashCode(CharSequence s) {
		return AbstractCharArrayReference.hash(s);
	}

	/** Whether both hold the same characters (both null counts as equal). */
	public static boolean equals(CharSequence a, CharSequence b) {
		return AbstractCharArrayReference.sameCharacters(a, b);
	}

	/** Whether {@code s} holds {@code part} at {@code offset} (ignoring case if asked). */
	private static boolean regionMatches(CharSequence s, int offset, CharSequence part, boolean ignoreCase) {
		int n = part.length();
		if (offset < 0 || offset + n > s.length())
			return false;
		for (int i = 0; i < n; i++) {
			char c1 = s.charAt(offset + i), c2 = part.charAt(i);
			if (c1 != c2 && !(ignoreCase && (Character.toUpperCase(c1) == Character.toUpperCase(c2)
					|| Character.toLowerCase(c1) == Character.toLowerCase(c2))))
				return false;
		}
		return true;
	}

	/** Whether the characters from {@code start} to {@code end} (exclusive) are exactly {@code part}. */
	public static boolean equalsSubsequence(CharSequence s, int start, int end, CharSequence part) {
		return end - start == part.length() && regionMatches(s, start, part, false);
	}

	/** Whether {@code s} holds {@code part} starting at {@code start}. */
	public static boolean equalsSubsequence(CharSequence s, int start, CharSequence part) {
		return regionMatches(s, start, part, false);
	}

	public static boolean startsWith(CharSequence s, CharSequence prefix) {
		return s != null && regionMatches(s, 0, prefix, false);
	}

	public static boolean startsWithIgnoreCase(CharSequence s, CharSequence prefix) {
		return s != null && regionMatches(s, 0, prefix, true);
	}

	public static boolean equalsIgnoreCase(CharSequence a, CharSequence b) {
		if (a == null || b == null)
			return a == b;
		return a.length() == b.length() && regionMatches(a, 0, b, true);
	}

	public static boolean containsIgnoreCase(CharSequence s, CharSequence part) {
		return indexOf(s, part, true) >= 0;
	}

	/** Index of the first occurrence of {@code part} in {@code s}, or -1. */
	public static int indexOf(CharSequence s, CharSequence part) {
		return indexOf(s, part, false);
	}

	private static int indexOf(CharSequence s, CharSequence part, boolean ignoreCase) {
		for (int i = 0, last = s.length() - part.length(); i <= last; i++)
			if (regionMatches(s, i, part, ignoreCase))
				return i;
		return -1;
	}

	/** Index of the last {@code ch}, or -1. */
	public static int lastIndexOf(CharSequence s, char ch) {
		for (int i = s.length() - 1; i >= 0; i--)
			if (s.charAt(i) == ch)
				return i;
		return -1;
	}

	/** The reference without leading and trailing white space (characters up to ' '). */
	public static CharArrayReference trim(CharArrayReference s) {
		int start = 0, end = s.length();
		while (start < end && s.charAt(start) <= ' ')
			start++;
		while (end > start && s.charAt(end - 1) <= ' ')
			end--;
		return start == 0 && end == s.length() ? s : s.getSubSequence(start, end);
	}

	/** Sets {@code target} to the lower-case form of {@code source}. */
	public static void lowerCase(XSString target, CharSequence source) {
		target.attach(source.toString().toLowerCase());
	}

	/** The items' strings separated by {@code separator}. */
	public static String join(Object[] items, char separator) {
		StringBuilder sb = new StringBuilder();
		for (Object item : items)
			(sb.length() > 0 ? sb.append(separator) : sb).append(item);
		return sb.toString();
	}

	/** The enumerated items' strings separated by {@code separator}. */
	public static String join(Enumeration<?> items, char separator) {
		StringBuilder sb = new StringBuilder();
		while (items.hasMoreElements())
			(sb.length() > 0 ? sb.append(separator) : sb).append(items.nextElement());
		return sb.toString();
	}

	/**
	 * How far apart two words lie in sort order: the difference of their first two characters read as a
	 * two-digit number in base 128 (a missing character counts as 0). Words with the same first letter are
	 * less than 128 apart; the next initial letter is about 128 further.
	 */
	public static int getDistance(CharSequence a, CharSequence b) {
		return Math.abs(leadingValue(b) - leadingValue(a));
	}

	private static int leadingValue(CharSequence s) {
		int n = s.length();
		return (n > 0 ? s.charAt(0) : 0) * 128 + (n > 1 ? s.charAt(1) : 0);
	}

	/** Parses hexadecimal digits; a malformed or too long value throws NumberFormatException. */
	public static int parseHex(CharSequence s) {
		return parseHex(s, 0, s.length());
	}

	/** Parses {@code length} hexadecimal digits from {@code offset} as an unsigned 32-bit value. */
	public static int parseHex(CharSequence s, int offset, int length) {
		if (length < 1 || length > 8)
			throw new NumberFormatException("not a 32-bit hexadecimal value: " + s.subSequence(offset, offset + length));
		int value = 0;
		for (int i = offset; i < offset + length; i++) {
			int digit = Character.digit(s.charAt(i), 16);
			if (digit < 0)
				throw new NumberFormatException("not a hexadecimal value: " + s.subSequence(offset, offset + length));
			value = (value << 4) | digit;
		}
		return value;
	}

	/**
	 * Appends {@code value} in upper-case hexadecimal to {@code buffer}.
	 * @param pad whether to write all 8 digits (with leading zeros)
	 * @return the buffer
	 */
	public static UnsyncStringBuffer toHexString(UnsyncStringBuffer buffer, int value, boolean pad) {
		boolean started = pad;
		for (int shift = 28; shift >= 0; shift -= 4) {
			int digit = (value >>> shift) & 0xF;
			if (started |= digit != 0 || shift == 0)
				buffer.append(HEX_CHARACTERS[digit]);
		}
		return buffer;
	}
}
