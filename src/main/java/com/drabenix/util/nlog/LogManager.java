package com.drabenix.util.nlog;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The registry of the server's named logs. The concrete manager is named by a
 * {@link LogManagerContext} and created reflectively by {@link #createInstance}, which also makes it
 * the process-wide instance.
 */
public abstract class LogManager {

	private static volatile LogManager m_instance;

	/** The manager before {@link #createInstance}: it has no logs and answers each with the {@link NullLogListener}. */
	private static final LogManager NO_LOGS = new LogManager() {
		protected LogListener constructLogListener(LogContext context) {
			return NullLogListener.getInstance();
		}

		public LogListener getLogListener(String logName) {
			return NullLogListener.getInstance();
		}
	};

	/** The context given to {@link #init}. */
	protected LogManagerContext m_context;

	/** The listeners by log name. */
	protected final Map<String, LogListener> m_loggers =
		Collections.synchronizedMap(new HashMap<String, LogListener>());

	/**
	 * Instantiates the context's log manager class, initializes it with the context and makes it
	 * the instance {@link #getInstance()} returns.
	 */
	public static LogManager createInstance(LogManagerContext context) throws LogException {
		LogManager manager;
		try {
			manager = (LogManager) Class.forName(context.getLogManagerClassName())
				.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new LogClassLoaderException("Unable to create the log manager "
				+ context.getLogManagerClassName(), e);
		} catch (ClassCastException e) {
			throw new LogClassLoaderException(context.getLogManagerClassName()
				+ " is not a log manager", e);
		}
		manager.init(context);
		m_instance = manager;
		return manager;
	}

	/** The manager made by the last {@link #createInstance}, or the one without logs before that. */
	public static LogManager getInstance() {
		return m_instance != null ? m_instance : NO_LOGS;
	}

	/** Keeps the context; subclasses build their listeners here. */
	protected void init(LogManagerContext context) throws LogException {
		m_context = context;
	}

	/** Builds the listener for a log context without registering it. */
	protected abstract LogListener constructLogListener(LogContext context) throws LogException;

	/** Builds the listener for a log context and registers it under its log name. */
	public LogListener createLogListener(LogContext context) throws LogException, LogCreateException {
		LogListener listener;
		try {
			listener = constructLogListener(context);
		} catch (RuntimeException e) {
			throw new LogCreateException("Unable to create the log " + context.getLogName(), e);
		}
		m_loggers.put(listener.getLogName(), listener);
		return listener;
	}

	/** The registered listener of the named log, or null when there is none. */
	public LogListener getLogListener(String logName) throws LogException {
		return m_loggers.get(logName);
	}

	/** The registered listener of the named log, or the {@link NullLogListener} when there is none. */
	public LogListener getLog(String logName) {
		LogListener listener;
		try {
			listener = getLogListener(logName);
		} catch (LogException e) {
			listener = null;
		}
		return listener == null ? NullLogListener.getInstance() : listener;
	}

	/** Unregisters the named log and returns its listener, or null. */
	public LogListener removeLogListener(String logName) {
		return m_loggers.remove(logName);
	}

	/** Empties the named log; this manager's logs cannot be emptied. */
	public void clear(String logId) throws LogException {
		throw new LogException("The log " + logId + " cannot be cleared.");
	}

	public String getDefaultLoggingDirectory() {
		return m_context == null ? null : m_context.getDefaultLoggingDirectory();
	}
}
