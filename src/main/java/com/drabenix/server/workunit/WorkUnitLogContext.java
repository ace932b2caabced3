package com.drabenix.server.workunit;

import com.drabenix.util.nlog.LogEvent;
import com.drabenix.util.nlog.LogEventLevel;
import com.drabenix.util.nlog.LogListener;

/**
 * Makes the log events of one request, carrying what the request is about (function, statement,
 * session, user and transaction settings).
 */
public interface WorkUnitLogContext {

	/** A new event without a level, for the listener. */
	LogEvent getLogEvent(LogListener owner);

	/** A new event of the level, for the listener. */
	LogEvent getLogEvent(LogEventLevel level, LogListener owner);
}
