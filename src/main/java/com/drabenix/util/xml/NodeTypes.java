package com.drabenix.util.xml;

/**
 * Node kind codes (the DOM numbering, plus the kinds of the event protocol) and their names.
 */
public final class NodeTypes {

	public static final int XML_DECLARATION = 0;
	public static final int ELEMENT = 1;
	public static final int ATTRIBUTE = 2;
	public static final int TEXT = 3;
	public static final int CDATA = 4;
	public static final int PROCESSING_INSTRUCTION = 7;
	public static final int COMMENT = 8;
	public static final int DOCUMENT = 9;
	public static final int DOCUMENT_TYPE = 10;
	public static final int NAMESPACE_ATTRIBUTE = 13;
	public static final int TYPED_VALUE = 16;
	public static final int BINARY = 18;
	public static final int WHITE_SPACE = 19;

	/** Name of each node kind code; null for unused codes. */
	public static final String[] NAMES = { "xml-declaration", "element", "attribute", "text", "cdata", null, null,
		"processing-instruction", "comment", "document", "document-type", null, null, "namespace", null, null,
		"typed-value", null, "binary", "white-space" };

	/** The code of a node kind name (case is ignored), or -1. */
	public static int getIdByName(String name) {
		for (int i = 0; i < NAMES.length; i++)
			if (NAMES[i] != null && NAMES[i].equalsIgnoreCase(name))
				return i;
		return -1;
	}

	/** The name of a node kind code, or null. */
	public static String getNameById(int id) {
		return id >= 0 && id < NAMES.length ? NAMES[id] : null;
	}

	/** Attributes and namespace attributes. */
	public static boolean isAttributeType(int id) {
		return id == ATTRIBUTE || id == NAMESPACE_ATTRIBUTE;
	}

	public static boolean isElementOrDocument(int id) {
		return id == ELEMENT || id == DOCUMENT;
	}

	private NodeTypes() {
	}
}
