package com.drabenix.validation.facets.simple;

/**
 * The lexical space of xs:boolean: "true" and "1", "false" and "0", with surrounding whitespace collapsed.
 */
public final class XSDBoolean {

	private XSDBoolean() {
	}

	/**
	 * Parses an xs:boolean value.
	 * @param value the lexical value, may be null
	 * @param defaultValue the result for a missing, empty or invalid value
	 */
	public static boolean parse(CharSequence value, boolean defaultValue) {
		if (value == null)
			return defaultValue;
		String text = value.toString().trim();
		if (text.equals("true") || text.equals("1"))
			return true;
		if (text.equals("false") || text.equals("0"))
			return false;
		return defaultValue;
	}
}
