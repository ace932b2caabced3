package com.drabenix.xquery;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;

/**
 * Namespace URIs and prefixes the engine predeclares: the product's own "tig" namespace as the
 * code's queries declare it, XML Schema, the XQuery datatypes and the function namespaces.
 */
public final class Namespaces {
	public static final CharArrayReference TIG_URI = new CharString("http://www.rainingdata.com/TigerLogic/namespaces/tig");
	public static final CharArrayReference TIG_PREFIX = new CharString("tig");
	public static final CharArrayReference XS_URI = new CharString("http://www.w3.org/2001/XMLSchema");
	public static final CharArrayReference XS_PREFIX = new CharString("xs");
	public static final CharArrayReference XSI_URI = new CharString("http://www.w3.org/2001/XMLSchema-instance");
	public static final CharArrayReference XSI_PREFIX = new CharString("xsi");
	public static final CharArrayReference XDT_URI = new CharString("http://www.w3.org/2005/xpath-datatypes");
	public static final CharArrayReference XDT_PREFIX = new CharString("xdt");
	public static final CharArrayReference FN_URI = new CharString("http://www.w3.org/2005/xpath-functions");
	public static final CharArrayReference FN_PREFIX = new CharString("fn");
	public static final CharArrayReference LOCAL_URI = new CharString("http://www.w3.org/2005/xquery-local-functions");
	public static final CharArrayReference LOCAL_PREFIX = new CharString("local");
	public static final CharArrayReference XML_URI = new CharString("http://www.w3.org/XML/1998/namespace");
	public static final CharArrayReference XML_PREFIX = new CharString("xml");

	/** Prefix/URI pairs every query starts with, in declaration order. */
	public static final CharArrayReference[][] PREDECLARED = {
		{ XML_PREFIX, XML_URI }, { XS_PREFIX, XS_URI }, { XSI_PREFIX, XSI_URI }, { XDT_PREFIX, XDT_URI },
		{ FN_PREFIX, FN_URI }, { LOCAL_PREFIX, LOCAL_URI }, { TIG_PREFIX, TIG_URI } };

	private Namespaces() {}
}
