package com.drabenix.util.xml;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;

/**
 * Reserved prefixes and namespaces of XML itself.
 */
public final class XML {

	/** The prefix of namespace declarations. */
	public static final CharArrayReference XMLNS = new CharString("xmlns");

	/** The prefix bound to {@link #XML_URI}. */
	public static final CharArrayReference XML_PREFIX = new CharString("xml");

	public static final String XML_URI = "http://www.w3.org/XML/1998/namespace";

	public static final String XMLNS_URI = "http://www.w3.org/2000/xmlns/";

	private XML() {
	}
}
