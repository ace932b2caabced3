package com.drabenix.server.index.fulltext.stem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Writes the traces of a stemming index to a log file next to
 * the index files.
 */
public class StemTracing {

	/**
	 * 8 * 1024 * 1024 = 8,388,608 bytes.
	 */
	private static final int MAX_TRACE_SIZE = 1024 * 1024 * 8; // 8Mb
	
	private final File m_tracingFile;

	private PrintStream m_printStream;
	
	
	protected StemTracing(final String dirName, final String fileName, boolean creating) {
		m_tracingFile = new File(dirName, fileName + ".log");
		
		initFile(creating);
	}
	
	/**
	 * Closes all IO streams.
	 */
	protected void close() {
		if (m_printStream != null) {
			m_printStream.close();
			m_printStream = null;
		}
	}
	
	/**
	 * Deletes this trace file.
	 */
	public void delete() {
		close();
		if (m_tracingFile.exists()) {
			m_tracingFile.delete();
		}
	}
	
	/**
     * Writes a String data to the stream.
	 */
	protected void trace(final String data) {
		// Plain messages never trigger rollover; only calls with a Throwable check the size.
		if (m_printStream != null) m_printStream.println(data);
	}
	
	/**
     * Writes a Throwable data to the stream.
	 */
	protected void trace(final Throwable thb) {
		ensureRollover();
		if (m_printStream != null) thb.printStackTrace(m_printStream);
	}
	
	protected void trace(final String message, final Throwable thb) {
		ensureRollover();
		if (m_printStream != null) {
			m_printStream.println(message);
			thb.printStackTrace(m_printStream);
		}
	}
	
	
	/**
	 * Initializes the stream.
	 */
	private void initFile(boolean create) {
		try {
			if (create) {
				m_tracingFile.createNewFile();
			} else {
				assert m_tracingFile.exists() : "Must already exists";
			}
			// Not opened in append mode, so reopening also empties an existing log.
			FileOutputStream fos = new FileOutputStream(m_tracingFile);
			// Autoflush, so each println reaches the file at once.
			m_printStream = new PrintStream(fos, true);
			
		} catch (IOException ioe) {
			System.out.println("StemTracing::<init> - error:" + ioe.getMessage());
			// The stream stays null, and every trace call becomes a no-op.
			delete();
		}
	}
	
	
	private void ensureRollover() {
		// Rollover deletes the log and starts a new empty one.
		if (m_tracingFile.length() > MAX_TRACE_SIZE) { 
			delete();
			initFile(true);
		}
	}
}
