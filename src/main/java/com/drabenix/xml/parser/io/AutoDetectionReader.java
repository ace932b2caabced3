package com.drabenix.xml.parser.io;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the characters of an XML document from a byte stream, taking the encoding from its byte order
 * mark or, failing that, from the encoding of its XML declaration (UTF-8 when there is neither), as
 * XML 1.0 appendix F describes. A byte order mark is not passed on.
 */
public class AutoDetectionReader extends Reader {

	private static final Pattern ENCODING = Pattern.compile("^<\\?xml[^>]*?encoding\\s*=\\s*[\"']([A-Za-z0-9._:-]+)[\"']");

	private final Reader m_reader;
	private final Charset m_encoding;

	public AutoDetectionReader(InputStream stream) throws IOException {
		BufferedInputStream in = new BufferedInputStream(stream);
		in.mark(1024);
		byte[] head = new byte[1024];
		int n = 0, r;
		while (n < head.length && (r = in.read(head, n, head.length - n)) > 0)
			n += r;
		in.reset();
		int b0 = n > 0 ? head[0] & 0xFF : -1, b1 = n > 1 ? head[1] & 0xFF : -1, b2 = n > 2 ? head[2] & 0xFF : -1;
		Charset charset;
		int skip = 0;
		if (b0 == 0xEF && b1 == 0xBB && b2 == 0xBF) {
			charset = StandardCharsets.UTF_8;
			skip = 3;
		} else if (b0 == 0xFE && b1 == 0xFF) {
			charset = StandardCharsets.UTF_16BE;
			skip = 2;
		} else if (b0 == 0xFF && b1 == 0xFE) {
			charset = StandardCharsets.UTF_16LE;
			skip = 2;
		} else if (b0 == 0 && b1 == '<')
			charset = StandardCharsets.UTF_16BE;
		else if (b0 == '<' && b1 == 0)
			charset = StandardCharsets.UTF_16LE;
		else {
			Matcher m = ENCODING.matcher(new String(head, 0, Math.max(n, 0), StandardCharsets.ISO_8859_1));
			charset = StandardCharsets.UTF_8;
			if (m.find())
				try {
					charset = Charset.forName(m.group(1));
				} catch (IllegalArgumentException e) {
					throw new IOException("unsupported encoding " + m.group(1), e);
				}
		}
		in.skip(skip);
		m_encoding = charset;
		m_reader = new InputStreamReader(in, charset);
	}

	/** The encoding found. */
	public Charset getEncoding() {
		return m_encoding;
	}

	public int read(char[] buffer, int offset, int length) throws IOException {
		return m_reader.read(buffer, offset, length);
	}

	public void close() throws IOException {
		m_reader.close();
	}
}
