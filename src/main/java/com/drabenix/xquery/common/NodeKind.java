/*
 * Maps numeric node kind codes to their names, held as constant strings built once, and writes a
 * name into an XSString. Text, CDATA and whitespace share the name "text". The XML declaration,
 * document type and any unlisted code fall to the default branch, whose result attach turns into
 * an empty value.
 */
package com.drabenix.xquery.common;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.xml.types.XSString;

/**
 * Node kind codes (ItemType.getNodeType()) and their names as fn:node-kind gives them.
 */
public final class NodeKind {
	public static final int XML_DECLARATION = 0;
	public static final int ELEMENT = 1;
	public static final int ATTRIBUTE = 2;
	public static final int TEXT = 3;
	public static final int CDATA = 4;
	public static final int PROCESSING_INSTRUCTION = 7;
	public static final int COMMENT = 8;
	public static final int DOCUMENT = 9;
	public static final int DOCUMENT_TYPE = 10;
	public static final int NAMESPACE = 13;
	public static final int BINARY = 18;
	public static final int WHITESPACE = 19;

	/**
	 * Built once; getLiteralForm returns these same instances on every call rather than new
	 * strings.
	 */
	private static final CharArrayReference ELEMENT_LITERAL = new CharString("element");
	private static final CharArrayReference ATTRIBUTE_LITERAL = new CharString("attribute");
	private static final CharArrayReference TEXT_LITERAL = new CharString("text");
	private static final CharArrayReference PI_LITERAL = new CharString("processing-instruction");
	private static final CharArrayReference COMMENT_LITERAL = new CharString("comment");
	private static final CharArrayReference DOCUMENT_LITERAL = new CharString("document-node");
	private static final CharArrayReference NAMESPACE_LITERAL = new CharString("namespace");
	private static final CharArrayReference BINARY_LITERAL = new CharString("binary");

	private NodeKind() {}

	/** "element", "text", "document-node"... or "" for codes that are no node kind. */
	public static CharArrayReference getLiteralForm(int kind) {
		switch (kind) {
			case ELEMENT: return ELEMENT_LITERAL;
			case ATTRIBUTE: return ATTRIBUTE_LITERAL;
			// Three codes share one name, so a name cannot be mapped back to a single code: 4 and
			// 19 both give "text".
			case TEXT: case CDATA: case WHITESPACE: return TEXT_LITERAL;
			case PROCESSING_INSTRUCTION: return PI_LITERAL;
			case COMMENT: return COMMENT_LITERAL;
			case DOCUMENT: return DOCUMENT_LITERAL;
			case NAMESPACE: return NAMESPACE_LITERAL;
			case BINARY: return BINARY_LITERAL;
			// Reached for 0, 10 and every code not listed above.
			default: return CharArrayReference.NULL_REFERENCE;
		}
	}

	/** Attaches the kind's name, or makes the value empty. */
	public static void attach(int kind, XSString value) {
		final CharArrayReference literal = getLiteralForm(kind);
		// Example: kind 9 attaches "document-node". Kind 10 takes the default branch, and since
		// its result has zero length the value is made empty rather than attached.
		if (literal.length() == 0)
			value.makeEmpty();
		else
			value.attach(literal);
	}
}
