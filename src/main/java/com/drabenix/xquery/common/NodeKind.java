package com.drabenix.xquery.common;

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

	private NodeKind() {}

	/** "element", "text", "document-node"... or "" for codes that are no node kind. */
	public static String getLiteralForm(int kind) {
		switch (kind) {
			case ELEMENT: return "element";
			case ATTRIBUTE: return "attribute";
			case TEXT: case CDATA: case WHITESPACE: return "text";
			case PROCESSING_INSTRUCTION: return "processing-instruction";
			case COMMENT: return "comment";
			case DOCUMENT: return "document-node";
			case NAMESPACE: return "namespace";
			case BINARY: return "binary";
			default: return "";
		}
	}

	/** Attaches the kind's name, or makes the value empty. */
	public static void attach(int kind, XSString value) {
		final String literal = getLiteralForm(kind);
		if (literal.length() == 0)
			value.makeEmpty();
		else
			value.attach(literal);
	}
}
