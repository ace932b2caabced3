/*
 * Static front end for writing to the "TraceLog" listener, which is looked up once when the class
 * loads. If that lookup throws LogException, the error goes to standard error and every call
 * writes to a NullLogListener instead. Each level method funnels into the private trace, which
 * builds and sends an event only when the listener is enabled for that level. Every method returns
 * whether the level was enabled, so callers can tell whether anything was logged.
 */
package com.drabenix.server.common;

import com.drabenix.util.nlog.LogEvent;
import com.drabenix.util.nlog.LogEventLevel;
import com.drabenix.util.nlog.LogException;
import com.drabenix.util.nlog.LogListener;
import com.drabenix.util.nlog.LogManager;
import com.drabenix.util.nlog.NullLogListener;

public class TraceLogMessage
{
	private static final LogListener TRACE_LOG;

	/**
	 * TRACE_LOG starts as the null listener so the class still loads when the lookup fails.
	 */
	static
	{
		Object traceLog = NullLogListener.getInstance();
		try {
			traceLog = LogManager.getInstance().getLogListener("TraceLog");
		} catch (LogException e) {
			System.err.println("Error establishing trace logging subsystem.");
			e.printStackTrace(System.err);
		}
		TRACE_LOG = (LogListener)traceLog;
	}

	public static boolean trace(LogEventLevel logLevel, String format)
	{
		return trace(logLevel, format, null);
	}

	public static boolean trace(LogEventLevel logLevel, Throwable e)
	{
		return trace(logLevel, null, e);
	}

	/**
	 * Maps level codes 1 to 5 onto the five events, for example code 3 to WARN; any other code is
	 * logged as FATAL.
	 */
	public static boolean trace(LogEventLevel logLevel, String format, Throwable e)
	{
		LogEvent level;
		switch (logLevel.getCode())
		{
		case 1: 
			level = LogEvent.DEBUG;
			break;
		case 2: 
			level = LogEvent.INFO;
			break;
		case 3: 
			level = LogEvent.WARN;
			break;
		case 4: 
			level = LogEvent.ERROR;
			break;
		case 5: default: 
			level = LogEvent.FATAL;
		}
		return trace(level, format, e);
	}

	public static boolean fatal(String format)
	{
		return trace(LogEvent.FATAL, format, null);
	}

	/**
	 * Overloads that take only a Throwable go through the LogEventLevel mapping above, while the
	 * others pass a LogEvent constant directly.
	 */
	public static boolean fatal(Throwable exc)
	{
		return trace(LogEventLevel.FATAL, null, exc);
	}

	public static boolean fatal(String format, Throwable exc)
	{
		return trace(LogEvent.FATAL, format, exc);
	}

	public static boolean error(String format)
	{
		return trace(LogEvent.ERROR, format, null);
	}

	public static boolean error(Throwable exc)
	{
		return trace(LogEventLevel.ERROR, null, exc);
	}

	public static boolean error(String format, Throwable exc)
	{
		return trace(LogEvent.ERROR, format, exc);
	}

	public static boolean warn(String format)
	{
		return trace(LogEvent.WARN, format, null);
	}

	public static boolean warn(Throwable exc)
	{
		return trace(LogEventLevel.WARN, null, exc);
	}

	public static boolean warn(String format, Throwable exc)
	{
		return trace(LogEvent.WARN, format, exc);
	}

	public static boolean info(String format)
	{
		return trace(LogEvent.INFO, format, null);
	}

	public static boolean info(Throwable exc)
	{
		return trace(LogEventLevel.INFO, null, exc);
	}

	public static boolean info(String format, Throwable exc)
	{
		return trace(LogEvent.INFO, format, exc);
	}

	public static boolean debug(String format)
	{
		return trace(LogEvent.DEBUG, format, null);
	}

	public static boolean debug(Throwable exc)
	{
		return trace(LogEventLevel.DEBUG, null, exc);
	}

	public static boolean debug(String format, Throwable exc)
	{
		return trace(LogEvent.DEBUG, format, exc);
	}

	/**
	 * The level check comes first so that no event is built when it is disabled; a null message or
	 * exception is not set on the event.
	 */
	private static boolean trace(LogEvent level, String format, Throwable exc)
	{
		boolean isEnabledFor = TRACE_LOG.isEnabledFor(level);
		if (isEnabledFor)
		{
			LogEvent logEvent = level.newFor();
			if (format != null) {
				logEvent.set("message", format);
			}
			if (exc != null) {
				logEvent.set("exception", exc);
			}
			TRACE_LOG.log(logEvent);
		}
		return isEnabledFor;
	}
}
