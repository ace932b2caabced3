package com.drabenix.xml.parser.nodes;

import com.drabenix.util.CharArrayReference;

/**
 * Record of binary (non-XML) content, or of one part of it: bytes, offset, length and content type.
 */
public class BinaryMetaNode extends AbstractMetaNode {

	private byte[] m_bytes;
	private int m_offset;
	private int m_length;
	private CharArrayReference m_contentType;

	/** The byte array holding the content (see {@link #getOffset()}, {@link #getLength()}). */
	public byte[] getValue() {
		return m_bytes;
	}

	public void setValue(byte[] bytes) {
		m_bytes = bytes;
	}

	public int getOffset() {
		return m_offset;
	}

	public void setOffset(int offset) {
		m_offset = offset;
	}

	public int getLength() {
		return m_length;
	}

	public void setLength(int length) {
		m_length = length;
	}

	public CharArrayReference getContentType() {
		return m_contentType;
	}

	public void setContentType(CharArrayReference contentType) {
		m_contentType = contentType;
	}
}
