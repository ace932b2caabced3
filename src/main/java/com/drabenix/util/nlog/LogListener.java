package com.drabenix.util.nlog;

import java.io.IOException;
import java.io.InputStream;

/**
 * A named log that receives {@link LogEvent}s.
 */
public interface LogListener {

	String getLogName();

	void log(LogEvent event);

	/** Whether an event of the given event's level would be written. */
	boolean isEnabledFor(LogEvent event);

	boolean isEnabled();

	String getPriority();

	LogContext getContext();

	/** The log's written content, or null when it cannot be read back. */
	InputStream getInputStream() throws IOException;
}
