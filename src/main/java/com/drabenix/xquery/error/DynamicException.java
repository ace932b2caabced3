/*
 * Builds the engine's evaluation-time errors. Each factory fixes an engine number, which the
 * constructors pad to five digits after "xq-dynamic-". It pairs that number with a W3C error name
 * and a message text, which XQueryException keeps side by side. Several factories share one W3C
 * name, and update errors share one number.
 */
package com.drabenix.xquery.error;

/**
 * Dynamic (evaluation-time) errors of the XQuery engine; codes are "xq-dynamic-NNNNN".
 */
public class DynamicException extends XQueryException {

	private static final long serialVersionUID = 1L;

	public DynamicException(int number, String w3cCode, String text) {
		// pad always gives five digits, so 40003 becomes "xq-dynamic-40003" and 1 would become
		// "xq-dynamic-00001".
		super("xq-dynamic-" + pad(number), w3cCode, text);
	}

	public DynamicException(int number, String w3cCode, String text, Throwable cause) {
		super("xq-dynamic-" + pad(number), w3cCode, text, cause);
	}

	/** An argument value a function does not accept; valid lists the accepted values. */
	public static DynamicException argumentError(String argument, String function, String value, String valid) {
		// Argument errors and cast failures both report FORG0001; only their engine numbers, 10001
		// and 20001, tell them apart.
		return new DynamicException(10001, "FORG0001", "invalid value [" + value + "] of argument " + argument
				+ " of " + function + "; expected one of " + valid);
	}

	/** fn:error and errors raised by name. */
	public static DynamicException raised(String w3cCode, String text) {
		// The caller supplies the W3C code, so every name raised through fn:error comes out under
		// the single number 10000.
		return new DynamicException(10000, w3cCode, text);
	}

	public static DynamicException noContext(String what) {
		return new DynamicException(20002, "XPDY0002", "the context item is undefined for " + what);
	}

	public static DynamicException cardinality(String w3cCode, String what) {
		return new DynamicException(20003, w3cCode, what);
	}

	public static DynamicException cast(String value, String type) {
		return new DynamicException(20001, "FORG0001", "cannot cast [" + value + "] to " + type);
	}

	public static DynamicException divisionByZero() {
		return new DynamicException(20004, "FOAR0001", "division by zero");
	}

	public static DynamicException overflow(String what) {
		return new DynamicException(20005, "FOAR0002", "numeric overflow in " + what);
	}

	public static DynamicException document(String uri, Throwable cause) {
		return new DynamicException(40003, "FODC0002", "document " + uri + " cannot be retrieved", cause);
	}

	public static DynamicException construction(String w3cCode, String text) {
		return new DynamicException(30001, w3cCode, text);
	}

	/**
	 * Every update error carries 50001. Only the W3C code the caller passes, such as FOUP0002,
	 * XUDY0009 or XUDY0029, tells them apart.
	 */
	public static DynamicException update(String w3cCode, String text) {
		return new DynamicException(50001, w3cCode, text);
	}

	public static DynamicException function(String name, Throwable cause) {
		// The cause's string form goes into the text and is also kept as the cause. The message
		// therefore names the failure without reading the cause.
		return new DynamicException(60001, "FOER0000", "call of " + name + " failed: " + cause, cause);
	}

	public static DynamicException regex(String pattern, String reason) {
		return new DynamicException(20010, "FORX0002", "invalid regular expression [" + pattern + "]: " + reason);
	}
}
