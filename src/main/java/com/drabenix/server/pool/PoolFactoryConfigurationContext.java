/*
 * Reads the pool monitor sleep time from a Properties object bound in the server's initial naming
 * context and keeps it current through a naming listener. The constructor registers the listener,
 * reads the value once and records whether info logging is enabled; later rebindings update the
 * value under this object's lock, which getPoolMonitorSleepTime shares. Logging goes to the
 * PoolingLog listener, with messages tagged by thread name and source.
 */
package com.drabenix.server.pool;

import com.drabenix.util.Home;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.nlog.LogEvent;
import com.drabenix.util.nlog.LogException;
import com.drabenix.util.nlog.LogListener;
import com.drabenix.util.nlog.LogManager;
import com.drabenix.util.npool.PoolFactory;
import com.drabenix.util.npool.PoolFactoryContext;

import java.util.Properties;

import javax.naming.NamingException;
import javax.naming.event.EventContext;
import javax.naming.event.NamingEvent;
import javax.naming.event.NamingExceptionEvent;
import javax.naming.event.ObjectChangeListener;

/**
 * Holds the configuration of the PoolFactory and registers a naming listener
 * that monitors it. If the configured monitor sleep time is lowered, the
 * PoolFactory is interrupted.
 */
public final class PoolFactoryConfigurationContext implements PoolFactoryContext {

	private static final String PROPERTIES_BIND_NAME = "ServerConfiguration.Globals.PoolFactory";//$NON-NLS-1$

	private static final String MONITOR_THREAD_SLEEP_TIME = "poolMonitorSleepTime";//$NON-NLS-1$

	private static final String POOL_LOG_KEY = "PoolingLog";//$NON-NLS-1$

	private long m_poolMonitorSleepTime;

	private String m_desc;

	/**
	 * Captured once in the constructor, so a later change to the log level does not affect
	 * logInfo, while logException checks the level on every call.
	 */
	private boolean LOG_ENABLED_FOR_INFO;

	public PoolFactoryConfigurationContext() throws NamingException {
		loadProperties();
		try {
			// A failure here is only printed, leaving the flag false so info messages are dropped.
			LOG_ENABLED_FOR_INFO = LogManager.getInstance()
					.getLogListener(POOL_LOG_KEY).isEnabledFor(LogEvent.INFO);
		} catch (Exception e) {
			//just print trace
			e.printStackTrace();
		}
	}

	synchronized public long getPoolMonitorSleepTime() {
		return m_poolMonitorSleepTime;
	}

	public String toString() {
		return m_desc;
	}

	private void loadProperties() throws NamingException {
		EventContext rootCtx = Home.getInitialContext();
		PoolFactoryConfigurationListener l = new PoolFactoryConfigurationListener();
		// The listener is registered before the lookup, so a rebinding that happens between the
		// two steps still reaches objectChanged.
		rootCtx.addNamingListener(PROPERTIES_BIND_NAME, EventContext.OBJECT_SCOPE,
				l);
		Properties prop = (Properties) rootCtx.lookup(PROPERTIES_BIND_NAME);
		synchronized (this) {
			// A missing or non-numeric poolMonitorSleepTime makes Long.parseLong throw
			// NumberFormatException out of the constructor.
			m_poolMonitorSleepTime = Long.parseLong(prop
					.getProperty(MONITOR_THREAD_SLEEP_TIME));
		}
		UnsyncStringBuffer buf = new UnsyncStringBuffer();
		buf.append("PoolFactoryConfigurationContext[ ");//$NON-NLS-1$
		buf.append(" PoolMonitorSleepTime: " + m_poolMonitorSleepTime + " ]");//$NON-NLS-1$
		m_desc = buf.toString();
	}

	private final class PoolFactoryConfigurationListener implements
			ObjectChangeListener {

		public void objectChanged(NamingEvent evt) {
			Properties p = (Properties) evt.getNewBinding().getObject();
			synchronized (PoolFactoryConfigurationContext.this) {
				long old = m_poolMonitorSleepTime;
				m_poolMonitorSleepTime = Long.parseLong(p
						.getProperty(MONITOR_THREAD_SLEEP_TIME));
				// Only a shorter interval wakes the pool factory: going from 5000 to 2000 calls
				// interupt, while going from 2000 to 5000 only updates the field.
				if (m_poolMonitorSleepTime < old) {
					PoolFactory.getInstance().interupt();
				}
			}
		}

		/**
		 * Naming errors reported to the listener are ignored, so the last value read stays in use.
		 */
		public void namingExceptionThrown(NamingExceptionEvent evt) {
			//Do Nothing
		}

	}

	public void logInfo(Object source, String message) {
		if (LOG_ENABLED_FOR_INFO) {
			LogListener l = null;
			LogEvent evt = LogEvent.INFO;
			try {
				l = LogManager.getInstance().getLogListener(POOL_LOG_KEY);
				evt = evt.newFor(l);
				evt.set("message", constructInfoMessage(source, message));
				l.log(evt);
			} catch (LogException e) {
				//just print trace
				e.printStackTrace();
			}
		}
	}

	public void logException(Object source, Exception e) {
		LogListener l = null;
		LogEvent evt = LogEvent.ERROR;
		try {
			l = LogManager.getInstance().getLogListener(POOL_LOG_KEY);
			if (l.isEnabledFor(evt)) {
				evt = evt.newFor(l);
				evt.set("message", constructErrorMessage(source, e));
				evt.set("exception", e);
				l.log(evt);
			}
		} catch (LogException e1) {
			//just print trace
			e1.printStackTrace();
		}
	}

	private static final String constructInfoMessage(Object source,
			String message) {
		// For source "pool" and message "grow" on thread main this yields main [ pool [ grow ] ].
		return Thread.currentThread().getName() + " [ " + source + " [ " + //$NON-NLS-1$//$NON-NLS-2$
				message + " ] ]"; //$NON-NLS-1$
	}

	private static final String constructErrorMessage(Object source, Exception e) {
		return Thread.currentThread().getName() + " [ " + source + " [ " + //$NON-NLS-1$//$NON-NLS-2$
				e.getMessage() + " : " + e.toString() + " ] ]"; //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
	}
}
