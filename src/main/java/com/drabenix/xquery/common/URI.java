package com.drabenix.xquery.common;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xquery.QueryRuntime;

import java.nio.charset.StandardCharsets;

/**
 * A URI resolved against a base: the runtime's base URI, or one given. A URI with a scheme is
 * absolute and kept; a relative one is appended to the base as a path below it.
 */
public class URI {
	private final CharArrayReference m_uri;

	public URI(QueryRuntime runtime, CharArrayReference uri) throws TLException {
		this(runtime, runtime == null ? null : runtime.getBaseURI(), uri);
	}

	public URI(QueryRuntime runtime, CharArrayReference base, CharArrayReference uri) {
		m_uri = resolve(base, uri);
	}

	public CharArrayReference getURI() {
		return m_uri;
	}

	public String toString() {
		return m_uri.toString();
	}

	private static CharArrayReference resolve(CharArrayReference base, CharArrayReference uri) {
		if (uri == null)
			return base;
		if (base == null || base.length() == 0 || !isRelative(uri))
			return uri;
		final String b = base.toString();
		String rel = uri.toString();
		if (rel.startsWith("/")) {
			// absolute path: keep the base's scheme and authority
			final int schemeEnd = b.indexOf("://");
			final int pathStart = schemeEnd < 0 ? (isRelative(b) ? 0 : b.indexOf(':') + 1) : b.indexOf('/', schemeEnd + 3);
			return new CharString((pathStart < 0 ? b : b.substring(0, pathStart)) + rel);
		}
		final StringBuilder result = new StringBuilder(b);
		while (rel.startsWith("./") || rel.startsWith("../")) {
			if (rel.startsWith("../")) {
				int end = result.length() - (result.charAt(result.length() - 1) == '/' ? 1 : 0);
				final int slash = result.lastIndexOf("/", end - 1);
				if (slash > result.indexOf("//") + 1)
					result.setLength(slash);
				rel = rel.substring(3);
			}
			else
				rel = rel.substring(2);
		}
		if (result.length() > 0 && result.charAt(result.length() - 1) != '/')
			result.append('/');
		return new CharString(result.append(rel).toString());
	}

	/** A URI without a scheme ("name:" before any '/', '?' or '#') is relative. */
	public static boolean isRelative(CharSequence uri) {
		if (uri == null)
			return true;
		for (int i = 0; i < uri.length(); i++) {
			final char c = uri.charAt(i);
			if (c == ':')
				return i == 0;
			if (c == '/' || c == '?' || c == '#')
				return true;
		}
		return true;
	}

	/**
	 * Percent-encodes (UTF-8) every character that is not unreserved; with keepReserved the URI
	 * delimiters (/ : ? # [ ] @ and the sub-delimiters) stay as they are.
	 */
	public static void encodeFully(UnsyncStringBuffer out, String value, boolean keepReserved) {
		for (byte b : value.getBytes(StandardCharsets.UTF_8)) {
			final char c = (char)(b & 0xff);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-._~".indexOf(c) >= 0
				|| (keepReserved && c < 0x80 && ":/?#[]@!$&'()*+,;=".indexOf(c) >= 0))
				out.append(c);
			else {
				out.append('%');
				out.append(Character.toUpperCase(Character.forDigit(c >> 4, 16)));
				out.append(Character.toUpperCase(Character.forDigit(c & 15, 16)));
			}
		}
	}

	public static CharArrayReference encodeFully(String value, boolean keepReserved) {
		final UnsyncStringBuffer out = new UnsyncStringBuffer();
		encodeFully(out, value, keepReserved);
		return out;
	}

	/** Encodes a path, keeping its delimiters. */
	public static CharArrayReference encodeFully(CharSequence value) {
		return encodeFully(value.toString(), true);
	}

	/** Decodes the percent escapes (UTF-8) of a URI or one of its parts; '+' stays as it is. */
	public static String decode(CharSequence value) {
		final String s = value.toString();
		return s.indexOf('%') < 0 ? s : java.net.URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
	}

	/**
	 * Whether a document URI names the document: the same text, or ending with the name after a
	 * '/' (or the platform's file separator).
	 */
	public static boolean names(CharSequence uri, CharSequence name) {
		final String u = String.valueOf(uri), n = String.valueOf(name);
		if (u.equals(n))
			return true;
		final int at = u.length() - n.length() - 1;
		return at >= 0 && u.endsWith(n) && (u.charAt(at) == '/' || u.charAt(at) == java.io.File.separatorChar);
	}

	/** The last path step of a URI (the document's id in its collection). */
	public static CharArrayReference getDocumentId(CharSequence uri) {
		String s = uri.toString();
		final int end = s.indexOf('?') >= 0 ? s.indexOf('?') : s.length();
		s = s.substring(0, end);
		return new CharString(s.substring(s.lastIndexOf('/') + 1));
	}
}
