package com.drabenix.server.log;

import java.io.File;
import java.io.FileFilter;

/**
 * Implements a file filter used to find log files that need to be retrieved for a query.<br>
 * <br>
 * A file is accepted when its name starts with the log name.<br>
 * <br>
 */
public final class LogFileFilter
implements FileFilter {

	/* The name of the log that is being retrieved */
	private final String m_logName;
	
	/* The extension of the log files */
	private final String m_logFileExtension;
	
	/**
	 * LogFileFilter constructor.
	 */
	LogFileFilter(final String logName, final String logFileExtension) {
		m_logName = logName;
		m_logFileExtension = logFileExtension;
	}

	/**
	 * @see java.io.FileFilter#accept()
	 */
	public final boolean accept(File file) {
		// This is a prefix match only. For log name "TraceLog", both "TraceLog.xml" and
		// "TraceLogOld" are accepted, and so is a directory with such a name.
		return file.getName().startsWith(m_logName);
	}
}
