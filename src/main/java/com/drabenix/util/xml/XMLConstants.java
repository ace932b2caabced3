package com.drabenix.util.xml;

import com.drabenix.util.UnsyncStringBuffer;

/**
 * Escaping of character data for XML output.
 */
public final class XMLConstants {

	/** Appends {@code value} with {@code & < > "} escaped (as content or attribute value). Null appends nothing. */
	public static void encodeXMLValue(UnsyncStringBuffer buffer, String value) {
		if (value != null)
			encode(buffer, value, 0, value.length(), true);
	}

	/**
	 * Appends {@code length} characters of {@code value} from {@code start} escaped; {@code quotes} also
	 * escapes {@code "} and line breaks (for attribute values).
	 */
	public static void encode(UnsyncStringBuffer buffer, CharSequence value, int start, int length, boolean quotes) {
		for (int i = start, end = start + length; i < end; i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&': buffer.append("&amp;"); break;
			case '<': buffer.append("&lt;"); break;
			case '>': buffer.append("&gt;"); break;
			case '"': buffer.append(quotes ? "&quot;" : "\""); break;
			case '\r': buffer.append("&#13;"); break;
			case '\n': case '\t': if (quotes) buffer.append("&#").append((int) c).append(';'); else buffer.append(c); break;
			default: buffer.append(c);
			}
		}
	}

	/**
	 * Appends {@code value} for a single-quoted attribute: each ' becomes &apos; and the text between
	 * quotes is encoded as by {@link #encodeXMLValue}. For example, O'Neil becomes O&apos;Neil, and a
	 * null value becomes "null".
	 */
	public static void encodeAttributeValue(UnsyncStringBuffer buffer, Object value) {
		String s = String.valueOf(value);
		int start = 0;
		int quote;
		while ((quote = s.indexOf('\'', start)) >= 0) {
			encodeXMLValue(buffer, s.substring(start, quote));
			buffer.append("&apos;");
			start = quote + 1;
		}
		encodeXMLValue(buffer, s.substring(start));
	}

	/** Appends {@code value} encoded as the content of a CDATA section. Null appends nothing. */
	public static void encodeCDATASection(UnsyncStringBuffer buffer, String value) {
		if (value != null)
			encodeCDATASection(buffer, value, 0, value.length());
	}

	/**
	 * Appends {@code length} characters of {@code value} from {@code offset} encoded as the content of
	 * a CDATA section, which the caller opens and closes: an embedded {@code ]]>} is split over two
	 * sections.
	 */
	public static void encodeCDATASection(UnsyncStringBuffer buffer, String value, int offset, int length) {
		buffer.append(value.substring(offset, offset + length).replace("]]>", "]]]]><![CDATA[>"));
	}

	private XMLConstants() {
	}
}
