/*
 * Acts as the log context for a data source log: the constructor hands itself to the log manager
 * to obtain a listener and falls back to NullLog if that fails. Its getters read the held
 * LoggingConfig, filling defaults for a missing maximum file size and a backup count below one.
 */
package com.drabenix.server.datasources;

import com.drabenix.server.dataobjects.LoggingConfig;
import com.drabenix.util.log.Log;
import com.drabenix.util.log.NullLog;
import com.drabenix.util.nlog.LogContext;
import com.drabenix.util.nlog.LogListenerToLogAdapter;
import com.drabenix.util.nlog.LogManager;

public class LoggingService implements LogContext
{
	public static final String DEFAULT_LOGNAME = "datasourcedefaulttrace";
	public static final String DEFAULT_LOG_FILENAME = "datasourcedefaulttrace.log";
	
	//logging configuration info
	private LoggingConfig m_loggingConfig;
	
	//used to issue msgs to the log; a NullLog if the log could not be created
	private Log m_log;

	public LoggingService (LoggingConfig loggingConfig)
	{
		this.m_loggingConfig = loggingConfig;
		try
		{
			// m_loggingConfig is assigned first because this object is passed as the context while
			// still being constructed.
			m_log = new LogListenerToLogAdapter(LogManager.getInstance().createLogListener(this));
		}
		catch (Exception e)
		{
			// Any failure leaves a usable no-op log instead of an exception.
			m_log = NullLog.getInstance();
		}
	}

	public String getLogName()
	{
		return m_loggingConfig.getName();
	}
	
	public String getPriority()
	{
		return m_loggingConfig.getLevel().toString();
	}
	
	public String getFileName()
	{
		return m_loggingConfig.getFileName();
	}
	
	public boolean isEnabled()
	{
		return m_loggingConfig.getEnabled();
	}
	
	public String getMaxFileSize()
	{
		return (m_loggingConfig.getMaxFileSize() == null ? "5MB" : m_loggingConfig.getMaxFileSize());
	}
	
	public int getMaxBackupIndex()
	{
		// For example, 0 or -3 give 5, while 2 stays 2.
		return (m_loggingConfig.getMaxBackupIndex() < 1 ? 5 : m_loggingConfig.getMaxBackupIndex());
	}	
	
	public Log getLog()
	{
		return m_log;
	}
	/**
	 * Copies the given settings into the current configuration, keeping the
	 * current values where the given ones are unset.
	 */
	public synchronized void setLoggingConfig(LoggingConfig config)
	{
		// Name and enabled flag are copied unconditionally, so a null name replaces the current
		// one.
		m_loggingConfig.setName(config.getName());
		if (config.getFileName() != null)
			m_loggingConfig.setFileName(config.getFileName());
		m_loggingConfig.setEnabled(config.getEnabled());
		if (config.getLevel() != null)
			m_loggingConfig.setLevel(config.getLevel());
		if (config.getMaxFileSize() != null)
			m_loggingConfig.setMaxFileSize(config.getMaxFileSize());
		// Integer.MIN_VALUE marks an unset backup count, which keeps the current value.
		if (config.getMaxBackupIndex() != Integer.MIN_VALUE)
			m_loggingConfig.setMaxBackupIndex(config.getMaxBackupIndex());
	}
		
	public LoggingConfig getLoggingConfig()
	{
		return m_loggingConfig;
	}

}
