package com.drabenix.server.log;

import java.io.File;
import java.io.FileFilter;

/**
 * Implements a file filter used to find log files that need to be retrieved for a query.<br>
 * <br>
 * A file is accepted when it is a regular file whose name starts with the log file's name (log name,
 * '.', extension), as the names of its rolled history files do.<br>
 * <br>
 */
public final class LogFileFilter
implements FileFilter {

	/* The log file's name (log name, '.', extension) that accepted file names start with */
	private final String m_logFilePrefix;
	
	/**
	 * LogFileFilter constructor.
	 */
	LogFileFilter(final String logName, final String logFileExtension) {
		m_logFilePrefix = logName + '.' + logFileExtension;
	}

	/**
	 * @see java.io.FileFilter#accept()
	 */
	public final boolean accept(File file) {
		// For log name "trace" and extension "log", "trace.log" and its history file "trace.log.1"
		// are accepted, but neither "traceOld" nor a directory.
		return file.isFile() && file.getName().startsWith(m_logFilePrefix);
	}
}
