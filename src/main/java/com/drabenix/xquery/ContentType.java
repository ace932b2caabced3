package com.drabenix.xquery;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Content types the engine distinguishes when it parses streams, and the file extensions that
 * belong to each.
 */
public final class ContentType {
	/** Let the parser decide from the content. */
	public static final CharArrayReference AUTO = new CharString("auto");
	public static final CharArrayReference TEXT_XML = new CharString("text/xml");
	public static final CharArrayReference APPLICATION_XML = new CharString("application/xml");
	public static final CharArrayReference TEXT_PLAIN = new CharString("text/plain");
	public static final CharArrayReference TEXT_HTML = new CharString("text/html");
	public static final CharArrayReference BINARY = new CharString("application/octet-stream");
	/** A DTD (an external subset), which is not XML. */
	public static final CharArrayReference DTD = new CharString("application/xml-dtd");

	private static final String[][] EXTENSIONS = {
		{ "text/xml", "xml", "xsd", "xsl", "xslt", "rdf", "svg" },
		{ "application/xml", "xml" },
		{ "text/plain", "txt", "text", "log", "csv" },
		{ "text/html", "html", "htm", "xhtml" },
		{ "message/rfc822", "eml", "msg" },
		{ "application/pdf", "pdf" },
		{ "application/msword", "doc", "rtf" } };

	private ContentType() {}

	/**
	 * Returns the file extensions (without the dot) of the given content type, or of every known
	 * type when the value is empty.
	 */
	public static Iterator<CharArrayReference> getAllExtensions(CharArrayReference contentType) {
		final List<CharArrayReference> result = new ArrayList<CharArrayReference>();
		final String type = contentType == null ? "" : contentType.toString().trim().toLowerCase(Locale.ROOT);
		for (String[] row : EXTENSIONS) {
			if (type.length() == 0 || row[0].equals(type)) {
				for (int i = 1; i < row.length; i++) {
					final CharString ext = new CharString(row[i]);
					if (!result.contains(ext))
						result.add(ext);
				}
			}
		}
		return result.iterator();
	}

	/** True when the type names XML content (text/xml, application/xml or a +xml type). */
	public static boolean isXML(CharArrayReference contentType) {
		if (contentType == null)
			return true;
		final String type = contentType.toString().toLowerCase(Locale.ROOT);
		return type.length() == 0 || type.equals("auto") || type.endsWith("/xml") || type.endsWith("+xml");
	}
}
