package com.drabenix.xquery.dynamic;

import com.drabenix.xml.types.XSString;

import java.util.Locale;

/**
 * String functions on typed values.
 */
public final class Strings {

	private Strings() {
	}

	/** Sets the result to the lower-case form of the value (fn:lower-case); empty for an empty value. */
	public static void lowerCase(XSString result, XSString value) {
		if (value == null || value.isEmpty())
			result.makeEmpty();
		else
			result.attach(value.toString().toLowerCase(Locale.ROOT));
	}
}
