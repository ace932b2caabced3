/*
 * Builds the engine's compile-time errors. Each factory picks an engine number and the matching
 * W3C code and formats the message. The constructor then prefixes the padded number with
 * xq-static- to form the engine code.
 */
package com.drabenix.xquery.compile;

import com.drabenix.xquery.error.XQueryException;

/**
 * Static (compile-time) errors of the XQuery engine: syntax, unknown names, type errors found
 * before evaluation. Codes are "xq-static-NNNNN".
 */
public class StaticException extends XQueryException {

	private static final long serialVersionUID = 1L;

	/**
	 * The W3C code is kept beside the engine code. Callers keep the two in step, e.g. 10038 with
	 * XQST0038.
	 */
	public StaticException(int number, String w3cCode, String text) {
		super("xq-static-" + pad(number), w3cCode, text);
	}

	/**
	 * Line and column enter the message text only; the exception keeps no separate position.
	 */
	public static StaticException syntax(String text, int line, int column) {
		return new StaticException(10003, "XPST0003", "syntax error at line " + line + ", column " + column + ": " + text);
	}

	public static StaticException undefinedVariable(String name) {
		return new StaticException(10008, "XPST0008", "variable $" + name + " is not declared");
	}

	public static StaticException undefinedName(String what, String name) {
		return new StaticException(10081, "XPST0081", "the prefix of " + what + " " + name + " is not declared");
	}

	public static StaticException unknownFunction(String name, int arity) {
		return new StaticException(10017, "XPST0017", "no function " + name + "#" + arity);
	}

	public static StaticException unknownType(String name) {
		return new StaticException(10051, "XPST0051", "unknown type " + name);
	}

	/** A second declaration of a variable (XQST0049), function (XQST0034) or function parameter (XQST0039). */
	public static StaticException duplicate(String what, String name) {
		// Any what other than function or parameter, such as variable, gets 10049. The W3C code is
		// derived from the number: for a function, 10034 - 10000 = 34 gives XQST0034. This works
		// because each of the three numbers leaves exactly two digits after the subtraction.
		int number = what.equals("function") ? 10034 : what.equals("parameter") ? 10039 : 10049;
		return new StaticException(number, "XQST00" + (number - 10000), "duplicate " + what + " " + name);
	}

	public static StaticException unknownModule(String uri) {
		return new StaticException(10059, "XQST0059", "no module is registered for " + uri);
	}

	public static StaticException illegalExtensionContents(String contents, String extension) {
		return new StaticException(10079, "XQST0079", "illegal contents [" + contents + "] of extension " + extension);
	}
}
