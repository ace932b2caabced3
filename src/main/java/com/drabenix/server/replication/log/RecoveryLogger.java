package com.drabenix.server.replication.log;

import com.drabenix.util.nlog.LogEvent;
import com.drabenix.util.nlog.LogException;
import com.drabenix.util.nlog.LogListener;
import com.drabenix.util.nlog.LogManager;

/**
 * <p>Description: RecoveryLogger is a class that writes messages to the
 * recovery log listener obtained from a LogManager object.</p>
 *
 */
public class RecoveryLogger {
	//Class constants
	//The name of the recovery logger to be used for all logging.
	private static final String REDO_LOGGER_NAME = "RecoveryLog";
	/**
	 * Created during class initialization, so the listener is looked up only once.
	 */
	private static final RecoveryLogger RECOVERYLOGGER = new RecoveryLogger();
	
	//Instance variables
	//logListener for writing to the recovery log.
	private LogListener m_logListener;

	private RecoveryLogger() {
		try {
			m_logListener = LogManager.getInstance().getLogListener(REDO_LOGGER_NAME);
		} catch (LogException le) {
			// With no listener, every log method does nothing. The assert fires only when
			// assertions are enabled.
			m_logListener = null;
			assert(false):le.getMessage();
		}
		
	}
	
	public static RecoveryLogger getInstance() {
		return RECOVERYLOGGER;
	}
		
	/**
	 * logs msg at the info level.
	 * 
	 * @param msg the message to be logged.
	 */
	public void logInfo(String msg) {
		logLogEvent(LogEvent.INFO, msg);
	}
	
	/**
	 * logs msg at the error level.
	 * 
	 * @param msg the message to be logged.
	 */
	public void logError(String msg) {
		logLogEvent(LogEvent.ERROR, msg);
	}

	/**
	 * logs msg at the warn level.
	 * 
	 * @param msg the message to be logged.
	 */
	public void logWarn(String msg) {
		logLogEvent(LogEvent.WARN, msg);
	}

	/**
	 * logs msg at the debug level.
	 * 
	 * @param msg the message to be logged.
	 */
	public void logDebug(String msg) {
		logLogEvent(LogEvent.DEBUG, msg);
	}
	
	/**
	 * Logs msg with the given event if the listener is enabled for it.
	 * 
	 * @param event
	 * @param msg
	 */
	private void logLogEvent(LogEvent event, String msg) {
		// The null check keeps logging silent after a failed lookup. Disabled levels skip setting
		// the message.
		if (m_logListener != null && m_logListener.isEnabledFor(event)) {
			m_logListener.log(event.newFor(m_logListener).set("message", msg));
		}
	}
}
