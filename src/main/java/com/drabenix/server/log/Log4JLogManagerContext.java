package com.drabenix.server.log;

import com.drabenix.util.config.ConfigurationProperties;
import com.drabenix.util.nlog.LogManagerContext;

/**
 * Defines the context information for the
 * <code>Log4JLogManager</code>.
 *
 */
public interface Log4JLogManagerContext extends LogManagerContext
{
	/**
	 * Holds the name for the appender's class key.
	 */
	public static final String CLASS_KEY = "Class";
	
	/**
	 * Holds the name for the appender's layout class key.
	 */
	public static final String LAYOUT_KEY = "Layout";
	
	/**
	 * Holds the name for the appender's name key.
	 */
	public static final String NAME_KEY = "Name";
	
	/**
	 * Holds the key for the file names in the context.
	 */
	public static final String FILE_KEY = "File";
	
    /**
     * Returns the contexts of the logs as specified in this context.
     * 
     * @return array of the log contexts.
     */
    public abstract Log4JLogContext[] getLogContexts();

    /**
     * Returns the properties for the appenders as specified in this
     * context.
     * 
     * @return array of the properties for the appenders.
     */
    public abstract ConfigurationProperties[] getAppenderProperties();
}
