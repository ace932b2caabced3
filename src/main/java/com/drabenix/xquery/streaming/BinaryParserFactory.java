package com.drabenix.xquery.streaming;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.ContentType;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.QueryIOException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a stream as one binary node of a content type (by default application/octet-stream), in
 * chunks (all but the last marked incomplete).
 */
public class BinaryParserFactory implements ParserFactory {
	private static final int CHUNK = 64 * 1024;

	private final CharArrayReference m_contentType;

	public BinaryParserFactory() {
		this(ContentType.BINARY);
	}

	public BinaryParserFactory(CharArrayReference contentType) {
		m_contentType = contentType;
	}

	public void parse(QueryRuntime runtime, InputStream stream, OutputSequence output) throws TLException {
		try {
			byte[] current = new byte[CHUNK];
			int length = fill(stream, current);
			while (true) {
				final byte[] next = new byte[CHUNK];
				final int nextLength = length < CHUNK ? 0 : fill(stream, next);
				output.storeBinary(1, m_contentType, current, 0, length, 0, nextLength == 0);
				if (nextLength == 0)
					return;
				current = next;
				length = nextLength;
			}
		}
		catch (IOException e) {
			throw QueryIOException.streamError(e);
		}
	}

	/** Reads until the buffer is full or the stream ends; the count read. */
	static int fill(InputStream stream, byte[] buffer) throws IOException {
		int total = 0;
		for (int n; total < buffer.length && (n = stream.read(buffer, total, buffer.length - total)) >= 0;)
			total += n;
		return total;
	}
}
