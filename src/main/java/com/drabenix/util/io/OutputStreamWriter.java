package com.drabenix.util.io;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * An unbuffered UTF-8 writer onto an output stream: every write reaches the stream at once (only the high
 * half of a surrogate pair waits for its low half), so flushing the stream is enough.
 */
public class OutputStreamWriter extends Writer {

	private final OutputStream m_out;
	private String m_pendingHighSurrogate = "";

	public OutputStreamWriter(OutputStream out) {
		m_out = out;
	}

	public void write(char[] chars, int offset, int length) throws IOException {
		if (length == 0)
			return;
		String text = m_pendingHighSurrogate + new String(chars, offset, length);
		int end = text.length();
		if (Character.isHighSurrogate(text.charAt(end - 1)))
			end--;
		m_pendingHighSurrogate = text.substring(end);
		m_out.write(text.substring(0, end).getBytes(StandardCharsets.UTF_8));
	}

	public void flush() throws IOException {
		m_out.flush();
	}

	public void close() throws IOException {
		if (!m_pendingHighSurrogate.isEmpty())
			m_out.write(m_pendingHighSurrogate.getBytes(StandardCharsets.UTF_8));
		m_pendingHighSurrogate = "";
		m_out.close();
	}
}
