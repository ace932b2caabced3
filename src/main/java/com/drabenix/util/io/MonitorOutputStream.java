package com.drabenix.util.io;

import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Passes everything written on to a stream and, when monitoring is on, also appends it to a monitor file
 * (for diagnosing the server's network output).
 */
public class MonitorOutputStream extends FilterOutputStream {

	private final OutputStream m_monitor;

	/**
	 * @param monitorFile the file to append a copy to (used only when {@code monitor} is true)
	 * @param out the stream written to
	 * @param monitor whether to keep the copy
	 */
	public MonitorOutputStream(String monitorFile, OutputStream out, boolean monitor) throws IOException {
		super(out);
		m_monitor = monitor ? new FileOutputStream(monitorFile, true) : null;
	}

	/** The stream written to. */
	public OutputStream getOutputStream() {
		return out;
	}

	public void write(int b) throws IOException {
		out.write(b);
		if (m_monitor != null)
			m_monitor.write(b);
	}

	public void write(byte[] bytes, int offset, int length) throws IOException {
		out.write(bytes, offset, length);
		if (m_monitor != null)
			m_monitor.write(bytes, offset, length);
	}

	public void flush() throws IOException {
		out.flush();
		if (m_monitor != null)
			m_monitor.flush();
	}

	public void close() throws IOException {
		try {
			super.close();
		} finally {
			if (m_monitor != null)
				m_monitor.close();
		}
	}
}
