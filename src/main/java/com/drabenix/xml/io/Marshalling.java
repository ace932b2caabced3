package com.drabenix.xml.io;

/**
 * Constants of the binary event protocol written by {@link OutputSequenceMarshaller} (and by the
 * redo log). A stream starts with {@link #PROTOCOL_HEADER}, the version shorts 1 and 0 and the
 * encoding string; then records follow, each a short tag (bit 15: the value continues in the next
 * record, for elements: the element has no content) and its fields. Shorts are big-endian; a string
 * is a short char count (-1 for null) followed by each char in one to three bytes (UTF-8 style).
 */
public final class Marshalling {

	/** Bytes opening every marshalled stream. */
	public static final byte[] PROTOCOL_HEADER = { 'X', 'S', 'E', 'Q' };

	public static final int XML_DECLARATION = 0x0000;
	public static final int ELEMENT = 0x0001;
	public static final int ATTRIBUTE = 0x0002;
	public static final int TEXT = 0x0003;
	public static final int CDATA = 0x0004;
	public static final int PROCESSING_INSTRUCTION = 0x0007;
	public static final int COMMENT = 0x0008;
	public static final int DOCUMENT = 0x0009;
	public static final int DOCUMENT_TYPE = 0x000A;
	public static final int NAMESPACE = 0x000D;
	public static final int TYPED_VALUE = 0x0010;
	public static final int BINARY = 0x0012;
	public static final int WHITE_SPACE = 0x7FFC;
	public static final int NAME = 0x7FFD;

	/** Tag bit: the value is continued by the next record of the same kind (elements: no content). */
	public static final int CONTINUED = 0x8000;

	/** Longest string or byte run in one record. */
	public static final int MAX_ADDRESSABLE_SIZE = 0x7FFF;

	private Marshalling() {
	}
}
