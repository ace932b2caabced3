package com.drabenix.xml.io;

/**
 * Options of {@link OutputSequenceSerializer}: whether to write the XML declaration, whether to
 * indent, and the separator written between adjacent atomic values and top-level items.
 */
public class SerializationOptions {

	/** No declaration, no indentation, a space between atomic values. */
	public static final SerializationOptions DEFAULT = new SerializationOptions(false, false, " ");

	private final boolean m_omitDeclaration;
	private final boolean m_indent;
	private final String m_itemSeparator;

	/**
	 * @param writeDeclaration write an XML declaration (when a document has none of its own)
	 * @param indent put each element on its own line, indented by depth
	 * @param itemSeparator written between adjacent atomic values
	 */
	public SerializationOptions(boolean writeDeclaration, boolean indent, String itemSeparator) {
		m_omitDeclaration = !writeDeclaration;
		m_indent = indent;
		m_itemSeparator = itemSeparator;
	}

	public boolean isDeclarationWritten() {
		return !m_omitDeclaration;
	}

	public boolean isIndent() {
		return m_indent;
	}

	public String getItemSeparator() {
		return m_itemSeparator;
	}
}
