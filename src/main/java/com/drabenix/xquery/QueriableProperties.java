package com.drabenix.xquery;

import com.drabenix.util.xml.QName;

/**
 * Names of the properties Queriable.getProperty answers.
 */
public class QueriableProperties {
	/** The URI of the collection a Queriable is based on. */
	public static final QName BASIS_URI = new QName(Namespaces.TIG_URI.toString(), "basis-uri");
	/** The URI of the Queriable itself. */
	public static final QName URI = new QName(Namespaces.TIG_URI.toString(), "uri");

	protected QueriableProperties() {}
}
