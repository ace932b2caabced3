package com.drabenix.server.workunit.documents;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Base of the documents a response is written through. A document writes to the stream it is
 * given; documents chain by taking another document as their stream (see
 * {@link ResponseDocument#addResponseDocument}). Flushing and closing go down the chain.
 */
public abstract class AbstractResponseDocument extends OutputStream {

	/** The stream this document writes to. */
	protected OutputStream m_outputStream;

	public void setOutputStream(OutputStream outputStream) {
		m_outputStream = outputStream;
	}

	public OutputStream getOutputStream() {
		return m_outputStream;
	}

	public void flush() throws IOException {
		m_outputStream.flush();
	}

	public void close() throws IOException {
		m_outputStream.close();
	}
}
