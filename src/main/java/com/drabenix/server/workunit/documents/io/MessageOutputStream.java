package com.drabenix.server.workunit.documents.io;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Map;

/**
 * Frames a result as a message of the client protocol (layout as in
 * {@link com.drabenix.server.workunit.documents.SessionResponse}). With a header, the message
 * starts with the kind {@link #MESSAGE}, the number of meta data entries and each entry's name and
 * value as strings. With the data format, the data goes in records of the kind {@link #DATA} with
 * their byte length, a record each time a buffer fills or the stream is flushed; without it the
 * data is written as it comes. With a footer, the kind {@link #END} closes the message. The header
 * is written on first use, the footer when the stream is closed.
 */
public class MessageOutputStream extends OutputStream {

	/** The kind of a message header. */
	public static final int MESSAGE = -2;
	/** The kind of a data record. */
	public static final int DATA = -3;
	/** The kind of a message footer. */
	public static final int END = -4;

	private static final int RECORD_SIZE = 8192;

	private final DataOutputStream m_out;
	private final ByteArrayOutputStream m_record = new ByteArrayOutputStream(RECORD_SIZE);
	private boolean m_isHeaderRequired;
	private boolean m_isFooterRequired;
	private boolean m_isDataFormatRequired;
	private Map<?, ?> m_metaData = Collections.emptyMap();
	private boolean m_started;
	private boolean m_closed;

	public MessageOutputStream(OutputStream out) {
		m_out = new DataOutputStream(out);
	}

	public void setIsHeaderRequired(boolean required) {
		m_isHeaderRequired = required;
	}

	public void setIsFooterRequired(boolean required) {
		m_isFooterRequired = required;
	}

	public void setIsDataFormatRequired(boolean required) {
		m_isDataFormatRequired = required;
	}

	/** The entries of the header; a value is sent as its text, null as an empty string. */
	public void setMetaData(Map<?, ?> metaData) {
		m_metaData = metaData;
	}

	public void write(int b) throws IOException {
		start();
		if (m_isDataFormatRequired) {
			m_record.write(b);
			if (m_record.size() >= RECORD_SIZE) {
				sendRecord();
			}
		} else {
			m_out.write(b);
		}
	}

	public void write(byte[] data, int offset, int length) throws IOException {
		start();
		if (m_isDataFormatRequired) {
			m_record.write(data, offset, length);
			if (m_record.size() >= RECORD_SIZE) {
				sendRecord();
			}
		} else {
			m_out.write(data, offset, length);
		}
	}

	public void flush() throws IOException {
		start();
		sendRecord();
		m_out.flush();
	}

	/** Ends the message and closes the underlying stream; closing again does nothing. */
	public void close() throws IOException {
		if (m_closed) {
			return;
		}
		m_closed = true;
		try {
			start();
			sendRecord();
			if (m_isFooterRequired) {
				m_out.writeInt(END);
			}
			m_out.flush();
		} finally {
			m_out.close();
		}
	}

	private void start() throws IOException {
		if (!m_started) {
			m_started = true;
			if (m_isHeaderRequired) {
				m_out.writeInt(MESSAGE);
				m_out.writeInt(m_metaData.size());
				for (Map.Entry<?, ?> entry : m_metaData.entrySet()) {
					m_out.writeUTF(String.valueOf(entry.getKey()));
					m_out.writeUTF(entry.getValue() == null ? "" : entry.getValue().toString());
				}
			}
		}
	}

	private void sendRecord() throws IOException {
		if (m_record.size() > 0) {
			m_out.writeInt(DATA);
			m_out.writeInt(m_record.size());
			m_record.writeTo(m_out);
			m_record.reset();
		}
	}
}
