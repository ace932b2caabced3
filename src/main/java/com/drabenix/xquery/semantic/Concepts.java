/*
 * Declares three shared SemanticInfo constants in one namespace, built through
 * SemanticInfo.getInstance when the class loads, so any later lookup of the same name returns
 * these same instances.
 */
package com.drabenix.xquery.semantic;

/**
 * Document-level meanings: title, author and subject (values are text).
 */
public final class Concepts {
	private static final String NS = "http://www.tigerlogic.com/namespaces/xdms/";

	public static final SemanticInfo TITLE = SemanticInfo.getInstance(NS, "title", "The title of the document.", CharSequence.class);
	public static final SemanticInfo AUTHOR = SemanticInfo.getInstance(NS, "author", "The author of the document.", CharSequence.class);
	public static final SemanticInfo SUBJECT = SemanticInfo.getInstance(NS, "subject", "The subject of the document.", CharSequence.class);

	/**
	 * Not instantiable; only the constants are used.
	 */
	private Concepts() {}
}
