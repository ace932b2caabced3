package com.drabenix.server.log;

import com.drabenix.util.Home;
import com.drabenix.util.config.ConfigurationProperties;
import com.drabenix.util.nlog.LogClassLoaderException;
import com.drabenix.util.nlog.LogContext;
import com.drabenix.util.nlog.LogCreateException;
import com.drabenix.util.nlog.LogException;
import com.drabenix.util.nlog.LogListener;
import com.drabenix.util.nlog.LogManager;
import com.drabenix.util.nlog.LogManagerContext;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.config.PropertySetter;
import org.apache.log4j.spi.OptionHandler;

/**
 * This class is responsible for centralizing the logging records into a
 * specific location based on the <code>Log4JLogManagerContext</code> which is
 * passed in.
 * 
 * @see Log4JLogManagerContext
 */
public final class Log4JLogManagerImpl extends LogManager
{
      
    /** The <code>Map</code> that holds the "appender" instances. */
    private final Map<String, Appender> m_appenderMap = new HashMap<String, Appender>();
    
    /**
     * Map containing known created Log4jLogListeners.
     */ 
    private final Map<String, LogListener> m_createdLogs = new HashMap<String, LogListener>();
    
	
	/**
	 * Overrides LogManger create method so that identified logs are
	 * known. See removeLogListener for further details.
	 */
    @Override
	public LogListener createLogListener(LogContext logContext)
	throws com.drabenix.util.nlog.LogException,
	com.drabenix.util.nlog.LogCreateException
	{
		// Recorded under the listener's log name; a later listener with the same name replaces the
		// earlier entry.
		LogListener logListener = super.createLogListener(logContext);
		
		String logName = logListener.getLogName();
		
		m_createdLogs.put(logName, logListener);
		
		return logListener;
	}
	
	/**
	 * Overrides super so that if an identified log is removed then its
	 * log listener is returned.
	 */
    @Override
	public LogListener removeLogListener(String logName)
	{
		//Use super to delete elements 
		LogListener returnListener = super.removeLogListener(logName);
		
		//Get identified log, if one exists
		LogListener newLog = m_createdLogs.remove(logName);
		// When both exist, the listener from m_createdLogs is returned instead of the one super
		// removed.
		if (newLog != null)
		{
			returnListener = newLog;
		}
		
		return returnListener;
	}
	
    /**
     * Reapplies the configured options to the existing appenders.
     */
    public final void refresh()
    {
        // Does nothing before init. The success flag from setLog4JAppenderOptions is ignored, so
        // an appender whose options fail is left as it is.
        if (m_context != null)
        {
            ConfigurationProperties[] props = ((Log4JLogManagerContext) 
                    m_context).getAppenderProperties();
            
            Appender logAppender = null;
            ConfigurationProperties appProps = null;
            for (int i=0; i<props.length; ++i)
            {
                appProps = props[i];
                
                logAppender = getLog4JAppender(appProps.getInstanceId());
                
                setLog4JAppenderOptions(logAppender, appProps);
            }
        }
    }
    
    /**
     * Sets the API up. First this method builds as many appenders as needed.
     * 
     * @throws LogClassLoaderException if the appenders could not be
     *         created.
     * @throws LogException if the context cannot be initialized properly.
     */
    @Override
    protected void init(LogManagerContext mgrContext) 
            throws LogException
    {
        // The context may be set only once; a second init throws IllegalStateException.
        if (m_context != null)
        {
            throw new IllegalStateException("Error: the LogManager's " +
                    "content may only be set once for the life of the object.");
        }
        
        m_context = mgrContext;
        try
        {
            // Appenders must be built before any listener, because each listener constructor
            // attaches appenders from m_appenderMap by name.
            buildLog4JAppenderMap();
        }
        catch (ClassNotFoundException cnfe)
        {
            throw new LogClassLoaderException("Error: unable to find the the " +
                    "log manager class.", cnfe);
        }
        catch (InstantiationException ie)
        {
            throw new LogClassLoaderException("Error: unable to instantiate " +
                    "the the log manager class.", ie);
        }
        catch (IllegalAccessException iae)
        {
            throw new LogClassLoaderException("Error: illegal access of " + 
                    "the log manager class.", iae);
        }
       
        LogContext[] contexts = 
                ((Log4JLogManagerContext) mgrContext).getLogContexts();

        for (int i=0; i<contexts.length; ++i)
        {
            LogListener ll = constructLogListener(contexts[i]);
            
            // Keyed by log name; a duplicate name replaces the earlier listener.
            m_loggers.put(ll.getLogName(), ll);
        }
    }
    
    /**
     * The context must be a Log4JLogContext, otherwise the cast throws ClassCastException.
     */
    protected LogListener constructLogListener(LogContext context)
            throws LogException, LogClassLoaderException
    {
        Log4JLogContext logContext = (Log4JLogContext) context;
        
        return new Log4JLogListenerImpl(this, logContext);
    } 
    
    /**
     * Gets the log4j appender assocated with the particular name.
     * 
     * @param appenderName the name of the appender that is wanted.
     * 
     * @return the appender associated with the name. This may be null if the
     *         name has not be contained in this <code>LogManager</code>'s
     *         configuration.
     */
    final Appender getLog4JAppender(String appenderName)
    {
        // Returns null for a name that is not configured.
        return m_appenderMap.get(appenderName);
    }
    
    /**
     * Clear contents of designated log.
     * 
     * @param logId A valid logging identifier to clear
     * 
     * @throws LogException if the logging identifier doesnt exist or 
     * reference something that can't be cleared
     */
    @Override
    public final synchronized void clear(String logId) throws LogException
    {
        // logId is looked up as an appender name, not a log name. An unknown id fails the
        // instanceof check and ends in ClassCastException.
        Appender curAppender = getLog4JAppender(logId);
        if (curAppender instanceof FileAppender)
        {
            try
            {
                FileAppender fileAppender = ((org.apache.log4j.FileAppender) curAppender);
                String filePath = fileAppender.getFile();
                File curLogFile = new File(filePath);
                

                boolean append = false;
                
                //Truncate the log file.
                final FileWriter logWriter = new FileWriter(curLogFile, append);
                logWriter.close();
                
                //Singlular file isn't enough, so try finding and removing all its history files
                File parentDir = new File(curLogFile.getParent());
                // Matches every file whose name starts with the log file's name, including the
                // truncated file itself. For example, "trace.log" matches "trace.log" and
                // "trace.log.1".
                FilenameFilter filter = new FilenameFilter()
                {
                    public boolean accept(File dir, String name) 
                    {
                        return name.startsWith(curLogFile.getName());
                    }
                };        
                
                File[] curFiles = parentDir.listFiles(filter);
                for (int i=0; i<curFiles.length; ++i)
                {
                    // The result of delete is not checked, so a file that cannot be removed is
                    // skipped silently.
                    curFiles[i].delete();
                }
                
                // Reopens the appender on the same path with its own append, buffering and
                // buffer-size settings, so it writes again to a newly created file.
                fileAppender.setFile(fileAppender.getFile(),
                        fileAppender.getAppend(), fileAppender.getBufferedIO() ,
                        fileAppender.getBufferSize());
                
            }
            catch (Exception ex)
            {
                // Any failure while truncating, deleting or reopening is wrapped with the log id.
                throw new LogException("Unable to clear log (" + logId 
                        + "): " + ex.getMessage(), ex);

            }
        }
        else
        {
            //Can't empty something thats not a file.
            throw new ClassCastException("Only appenders that are of type FileAppender " +
                    "can be cleared.");
        }
    }

    /******************************************************************
     * build the <code>m_appenderMap</code> (<code>Map</code> instance)
     * from the appender properties of the <code>m_context</code>
     * (set via <code>init</code>).
     * 
     * @throws ClassNotFoundException if one of the appender classes
     *         is not found.
     * @throws InstantiationException if unable to create an instance
     *         of an appender class.
     * @throws IllegalAccessException if unable to access the class for
     *         an appender.
     *****************************************************************/
    private void buildLog4JAppenderMap() throws ClassNotFoundException,
							        			InstantiationException,
							        			IllegalAccessException
    {
        
        ConfigurationProperties context = null;
        ConfigurationProperties[] contexts = 
                (((Log4JLogManagerContext) m_context).getAppenderProperties());

        String appenderName = null;
        Appender curAppender = null;
        int len = contexts.length;
        // Appenders are keyed by instance id; a duplicate id replaces the earlier one. An appender
        // is stored even if its options failed.
        for (int i = 0; i < len; i++)
        {
            context = contexts[i];
            appenderName = context.getInstanceId();
            curAppender = buildLog4JAppender(appenderName, context);
            setLog4JAppenderOptions(curAppender, context);
            m_appenderMap.put(appenderName, curAppender);
        }
    }
    
    /**
     * Builds a log4j appender.
     * 
     * @param name The name of this appender instance.
     * @param options The other appender attributes (i.e File path and "Appender" class name)
     */
    private static Appender buildLog4JAppender(String name, Properties options) 
            throws ClassNotFoundException, InstantiationException, IllegalAccessException
    {
        Appender appender = (Appender) Class.forName(
        		options.getProperty(Log4JLogManagerContext.CLASS_KEY)).newInstance();

        PropertySetter propSetter = new PropertySetter(appender);
        // The name is set as a bean property through PropertySetter.
        propSetter.setProperty(Log4JLogManagerContext.NAME_KEY, name);

        return appender;
    }
    
 
    /**
     * Sets the options of a log4j appender.
     * 
     * @param appender The appender to set options for.
     * @param props The other appender attributes (i.e File path and "Appender" class name)
     * @return false if the options could not be set.
     */
    private boolean setLog4JAppenderOptions(Appender appender, Properties props) 
    {
    	// Works on a clone so that removing the "Class" key does not alter the caller's
    	// properties; the class name is not an appender property.
    	Properties appenderProps = (Properties) props.clone();
    	appenderProps.remove(Log4JLogManagerContext.CLASS_KEY);
    	Map.Entry appenderEntry;
    	String propName;
    	String propValue;
    	PropertySetter propSetter;
    	Layout layout;
    	
    	boolean success = true;
    	
    	// activateOptions runs only after every property is set, so a file appender opens its
    	// resolved path. Any exception, including an appender that is not an OptionHandler, yields
    	// false and can leave the appender partly configured.
    	try
    	{
	        Iterator appenderIter = appenderProps.entrySet().iterator();
	        
	        while (appenderIter.hasNext())
	        {
				propSetter = new PropertySetter(appender);
				appenderEntry = (Map.Entry) appenderIter.next();
				propName = (String) appenderEntry.getKey();
				propValue = (String) appenderEntry.getValue();
	
				if (propName.equals(Log4JLogManagerContext.LAYOUT_KEY)) 
				{
					// The layout is instantiated from its class name and set directly, not through
					// PropertySetter.
					layout = (Layout) Class.forName(propValue).newInstance();
					appender.setLayout(layout);				
				}
				else if (propName.equals(Log4JLogManagerContext.FILE_KEY))
				{
					// File values are resolved against the default logging directory. mkdir
					// creates only the last missing directory level.
					final String loggingDir = m_context.getDefaultLoggingDirectory();
					
					//Create the logging directory if it is missing
					File logDir = new File(loggingDir);
					if (!logDir.exists())
					{
						logDir.mkdir();
					}
					
					propValue = Home.resolvePathName(loggingDir, propValue);
					propSetter.setProperty(propName, propValue);
				}
				else
				{
					propSetter.setProperty(propName, propValue);
				}
	        	
	        }
	        
	        //Finally setup specific settings of the object (i.e Appender, Layout, etc)
	        ((OptionHandler) appender).activateOptions();
			
    	}
    	catch (Exception ex)
    	{
    		success = false;
    	}
    	
    	return success;
    }

}
