package com.drabenix.util.io;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Passes everything written on to a stream and keeps a copy in a trace buffer.
 */
public class TraceOutputStream extends FilterOutputStream {

	private final ByteArrayOutputStream m_trace;

	public TraceOutputStream(OutputStream out, ByteArrayOutputStream trace) {
		super(out);
		m_trace = trace;
	}

	public void write(int b) throws IOException {
		out.write(b);
		m_trace.write(b);
	}

	public void write(byte[] bytes, int offset, int length) throws IOException {
		out.write(bytes, offset, length);
		m_trace.write(bytes, offset, length);
	}
}
