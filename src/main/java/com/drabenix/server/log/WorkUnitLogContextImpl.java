package com.drabenix.server.log;

import com.drabenix.error.TLException;
import com.drabenix.server.workunit.Parameters;
import com.drabenix.server.workunit.WorkUnit;
import com.drabenix.server.workunit.WorkUnitLogContext;
import com.drabenix.util.nlog.LogEvent;
import com.drabenix.util.nlog.LogEventLevel;
import com.drabenix.util.nlog.LogListener;

/**
 * </p>
 * <p>
 * An extender of {@link com.drabenix.server.workunit.WorkUnitLogContext}
 * </p>
 * <p>
 * A {@link WorkUnit} implementation of a log context. Provides state specific
 * information necessary for logging to a {@link LogListener}
 * </p>
 */
public class WorkUnitLogContextImpl implements WorkUnitLogContext {

	// Cache some values in order to create a LogEvent
	private final WorkUnit m_workUnit;
	/**
	 * Read once in the constructor; every event built later uses this same Parameters object.
	 */
	private final Parameters m_parameters;
	
	/**
	 * @param workUnit The {@link WorkUnit} on which log events are being
	 * generated from
	 */
	public WorkUnitLogContextImpl(WorkUnit workUnit) {
		m_workUnit = workUnit;
		m_parameters = workUnit.getFunctionParameters();
	}
	
	/**
	 * @see com.drabenix.server.workunit.WorkUnitLogContext#getLogEvent(LogListener)
	 */
	public LogEvent getLogEvent(LogListener owner) {
		// Event with the NOT_SET level, carrying the same fields as a leveled event.
		return populateLogEvent(LogEvent.NOT_SET.newFor(owner));
	}

	/**
	 * @see com.drabenix.server.workunit.WorkUnitLogContext#getLogEvent(LogEventLevel, LogListener)
	 */
	public LogEvent getLogEvent(LogEventLevel level, LogListener owner) {
		LogEvent event;
		
		// Level codes, ordered from lowest (debug) to highest (fatal)
		switch (level.getCode()) {
			case 1: {
				event = LogEvent.DEBUG.newFor(owner);
				break;
			}
			case 2: {
				event = LogEvent.INFO.newFor(owner);
				break;
			}
			case 3: {
				event = LogEvent.WARN.newFor(owner);
				break;
			}
			case 4: {
				event = LogEvent.ERROR.newFor(owner);
				break;
			}
			case 5: {
				event = LogEvent.FATAL.newFor(owner);
				break;
			}
			default: {
				throw new IllegalArgumentException("An invalid log event level was specified "
						+ level.getCode() + " - " + level.getDescription());
			}
		}
		
		return populateLogEvent(event);
	}
	
	/**
	 * Every event gets the same set of keys, whatever its level. Values are read at call time from
	 * the work unit and the cached parameters.
	 */
	private LogEvent populateLogEvent(LogEvent event) {
		event.set("function", m_workUnit.getFunctionName());
		
		event.set("statement", m_parameters.getStatement());
		event.set("statement-variables", m_parameters.getVariables());
		event.set("statement-query-options", m_parameters.getQueryOptions());
		
		// The "uri" key carries the external entry id.
		event.set("uri", m_parameters.getExternalEntryId());
		
		event.set("request-id", m_workUnit.getRequestId());
		try {
			// If the session id cannot be read, an empty string is logged instead, so the
			// "session-id" key is always present and the event is still returned.
			event.set("session-id", m_parameters.getSessionId());
		}
		catch (TLException e) {
			event.set("session-id", "");
		}
		
		event.set("user-name", m_parameters.getUserName());
		
		event.set("cci", m_parameters.getCCI());
		event.set("auto-commit", m_parameters.getAutoCommit());
		event.set("tx-isolation", m_parameters.getTransactionIsolationLevel());
		event.set("auto-rollback", m_parameters.getAutoRollback());
		
		return event;
	}
}
