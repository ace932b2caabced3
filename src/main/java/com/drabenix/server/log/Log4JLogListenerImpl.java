package com.drabenix.server.log;

import com.drabenix.server.embedded.log.TLTraceLogWriter;
import com.drabenix.util.config.ConfigurationManager;
import com.drabenix.util.nlog.LogContext;
import com.drabenix.util.nlog.LogEvent;
import com.drabenix.util.nlog.LogEventLevel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;

import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 *  Container class for an individual instance of a
 * <code>org.apache.log4j.Logger</code>. This class is instantiated by the
 * <code>Log4JLogManagerImpl</code>. As well this class performs the necessary
 * logging level filtering before sending the log event to the Log4J classes.
 */

public final class Log4JLogListenerImpl implements Log4JLogListener
{
    /** The name of this class.  */
    private final static String m_className = Log4JLogListenerImpl.class.getName();

    /** The log4j "logger" that this class contains.  */
    private final Logger m_logger;
    
    /** The log manager instance that created this log. */
    private final Log4JLogManagerImpl m_logManager;
    
    /** The context for this listener instance. */
    private final Log4JLogContext m_logContext;
    
    /** The name of this log. */
    private final String m_logName;
    
    /** Sorts log files by their last modification date. */
    private final static LogFileLastModifiedDateComparer m_comparator = new LogFileLastModifiedDateComparer();
    
    /**
     * This value is used to avoid excessive string parsing. 
     * It is set during the isEnabledFor call then
     * it is checked in the log method.
     */
     private com.drabenix.util.nlog.LogEventLevel m_isEnabledForLevel;

	private LogFileFilter m_fileFilter;


    /**
     * Registers itself on the context first. The manager's appenders must already exist, because
     * addAppenders looks each one up by name.
     */
    Log4JLogListenerImpl(Log4JLogManagerImpl logManager, Log4JLogContext logContext)
    {
        m_logManager = logManager;
        m_logContext = logContext;
        m_logContext.setLogListener(this);
        
        m_logName = m_logContext.getLogName();
        
        m_logger = buildLogger(m_logName, m_logContext.getPriority());
        
        addAppenders();
    }
    
    public final String getLogName()
    {
        return m_logName;
    }

    /**
     * Log to the log4j package with the specified "priority".
     */
    public final void log(LogEvent event)
    {
        com.drabenix.util.nlog.LogEventLevel priorityLevel = event.getLevel();
        Level log4JLevel;
        // An event with level code 0 takes the level cached by the last isEnabledFor call, if one
        // was cached, instead of its own.
        if (m_isEnabledForLevel != null && priorityLevel.getCode() == 0)
        {
            log4JLevel = getLog4JLevel(m_isEnabledForLevel);
        }
        else
        {
            log4JLevel = getLog4JLevel(priorityLevel);
        }
        
        boolean embedded = ConfigurationManager.embeddedMode();

        //Special handling of embedded TraceLog
        if (m_logName.equals(LogConstants.TRACE_LOG) && embedded) 
        {
	        // In embedded mode the trace log bypasses log4j. Only codes above 2 (WARN, ERROR and
	        // FATAL in getLog4JLevel) reach the trace writer; lower levels are dropped.
	        if (event.getLevel().getCode() > 2) 
	        {
	            TLTraceLogWriter.getInstance().log(event);
	        }
        }
        else
        {
            //For all other cases just use the log4j
            Throwable exception = (Throwable) event.get("exception");
            // Passing this class name as the caller class lets log4j report the location past this
            // wrapper.
            m_logger.log(m_className, log4JLevel, event, exception);
        }
    }

    /**
     * Implements <code>LogListener.isEnabledFor(String)</code> for log4j
     * implementations. This method uses the Log4J framework to determine if
     * appending should occur.
     */
    public final boolean isEnabledFor(LogEvent event)
    {
        com.drabenix.util.nlog.LogEventLevel eventLevel = event.getLevel();

        Level log4JLevel = getLog4JLevel(eventLevel);
        // Both the context's enabled flag and the logger level must allow the event. The result
        // decides what log() later reuses for code-0 events.
        boolean isEnabled = m_logContext.isEnabled() && m_logger.isEnabledFor(log4JLevel);
        if (isEnabled)
        {
            m_isEnabledForLevel = event.getLevel();
        }
        else
        {
            m_isEnabledForLevel = null;
        }
        return isEnabled;
    }

    public boolean isEnabled()
    {
        return m_logContext.isEnabled();
    }
    
    public String getPriority()
    {
        return m_logContext.getPriority();
    }

    public com.drabenix.util.nlog.LogContext getContext()
    {
        return m_logContext;
    }


    public final InputStream getInputStream() throws IOException
    {
        LogInputStream logInputStream = null;
        // Returns null unless addAppenders built a file filter, which happens only for exactly one
        // file appender.
        if (m_fileFilter != null)
        {
            File logDirectory = new File(m_logManager.getDefaultLoggingDirectory());
			File[] children = logDirectory.listFiles(m_fileFilter);
			// Sorted oldest first by modification time, so the stream reads the history files in
			// age order.
			Arrays.sort(children, m_comparator);				
			logInputStream = new LogInputStream(children);
        }
        

        return logInputStream;
    }
    
    
    public void refresh()
    {
        m_logger.setLevel(Level.toLevel(m_logContext.getPriority()));
    }

    /**
     * Builds a log4j logger with the specified name & level.
     */
    private static Logger buildLogger(String name, String level)
    {
        // get the log4j "logger"
        Logger logger = Logger.getLogger(name);

        // The level name is upper-cased first; log4j's toLevel falls back to DEBUG for a name it
        // does not know.
        logger.setLevel(Level.toLevel(level.toUpperCase()));

        return logger;
    }
    
    /**
     * Adds the previously defined appenders to this logger.
     */
    private void addAppenders()
    {
        String[] appenderNames = m_logContext.getAppenderNames();
        int len = appenderNames.length;
        Appender appender = null;
        for (int i = 0; i < len; i++)
        {
            appender = m_logManager.getLog4JAppender(appenderNames[i]);
            m_logger.addAppender(appender);
        }
    	// A file filter is built only when the path has a '.' after its last separator. For example, "logs/trace.xml" gives
    	// fileName "trace" and extName "xml".
    	if (len == 1 && appender instanceof FileAppender) 
    	{
    		FileAppender fileAppender = (FileAppender) appender;
    		String logPath = fileAppender.getFile();
    		
    		int totalLen = logPath.length();
    		int sepIndex = logPath.lastIndexOf(File.separatorChar);
    		int dotIndex = logPath.lastIndexOf('.');
    		
    		if (dotIndex > sepIndex)
    		{
	    	String fileName = logPath.substring(sepIndex + 1, dotIndex);
	    	String extName = logPath.substring(dotIndex + 1, totalLen);
			m_fileFilter = new LogFileFilter(fileName, extName);
    		}
    	}
    }
    
    /**
     * Maps a client event level to the matching log4j level.
     */
    private static Level getLog4JLevel(com.drabenix.util.nlog.LogEventLevel eventLevel)
    {
        Level log4JLevel;
        // Codes 1 to 5 map directly to DEBUG through FATAL. Code 0 and unknown codes fall back to
        // parsing the level description.
        if (eventLevel.getCode() != 0)
        {
            int levelInt;
            switch (eventLevel.getCode()) 
            {
                case 1 :  levelInt = Level.DEBUG_INT;
                                    break;
                case 2 :  levelInt = Level.INFO_INT;
                                    break;
                case 3 :  levelInt = Level.WARN_INT;
                                    break;
                case 4 : levelInt = Level.ERROR_INT;
                            		    break;
				case 5 : levelInt = Level.FATAL_INT;
		    		            		break;
               default : levelInt = -1;
                                    break;
            }
            if (levelInt != -1)
            {
                log4JLevel = Level.toLevel(levelInt);
            }
            else
            {
                log4JLevel = Level.toLevel(eventLevel.getDescription());
            }
        }
        else
        {
            log4JLevel = Level.toLevel(eventLevel.getDescription());
        }
        return log4JLevel;
    }

    /**
     * Orders files by ascending last-modified time; equal times compare as 0.
     */
    private static final class LogFileLastModifiedDateComparer implements Comparator<File> 
    {
		public final int compare(java.io.File file1, java.io.File file2) {
			int returnInt = 0;
			long file1Date = file1.lastModified();
			long file2Date = file2.lastModified();
			
			if (file1Date < file2Date) 
			{
				returnInt = -1;
			} 
			else if (file1Date > file2Date) 
			{
				returnInt = 1;
			}

			return returnInt;
		}

        //Classes that implement this interface should also override equals
        //Because no state is allowed for instances of this class, all instances are equal.  
        @Override
        public final boolean equals(Object object) 
        {
            return object instanceof LogFileLastModifiedDateComparer;
        }
    }

}
