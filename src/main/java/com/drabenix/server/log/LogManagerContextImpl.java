package com.drabenix.server.log;

import com.drabenix.util.Home;
import com.drabenix.util.config.ConfigurationProperties;
import com.drabenix.util.nlog.LogManager;
import com.drabenix.util.nlog.LogManagerContext;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.naming.event.EventContext;
import javax.naming.event.NamingEvent;
import javax.naming.event.NamingExceptionEvent;
import javax.naming.event.ObjectChangeListener;

/**
 * The <code>LogManagerContextImpl</code> class implements the <code>Log4JLogManagerContext</code>
 * interface that is responsible for orchestrating the loading and instantiation of all logs
 * and their associated resources defined within the server environment.  When active, listeners 
 * for changes to configuration settings associated with <code>Log4JLogManagerImpl</code> 
 * are registered.  Any changes to the underlying configuration properties cause
 * a notification to be received by this class that will result in the modified configuration
 * settings being refreshed within this context.    
 */
public final class LogManagerContextImpl
implements Log4JLogManagerContext {
	
	/**
	 * The map is static, so every instance from getInstance shares it. It is keyed by log name,
	 * and a later context with the same name replaces the earlier one.
	 */
	private final static Map m_logContexts;
	
	private static LogManagerContextImpl m_instance;
	
	private final static EventContext m_eventContext =
		Home.getInitialContext();
	
	private final GlobalConfigurationChangeListener m_globalConfigurationChangeListener;
	
	private final AppenderConfigurationChangeListener m_appenderConfigurationChangeListener;
	
	private final static String GLOBAL_SETTINGS_BRANCH_KEY = "LogManager.Globals.Settings";
	
	private final static String APPENDERS_BRANCH_KEY = "LogManager.Appenders";
	
	private final static String LOGGERS_BRANCH_KEY = "LogManager.Loggers";
	
	private final static String LOGGING_DIRECTORY_KEY = "log-file-directory";

	private final static String IS_ENABLED_BIND_KEY = "isEnabled";		
		
	private static String m_defaultLoggingDirectory;
	
	/**
	 * Keyed by appender instance id. Rebuilding replaces the whole content, so an appender
	 * dropped from the configuration is removed from here.
	 */
	private final static Map m_appenderConfigurationMap;
	
	// Indicates if the globals configuration setting for logging is enabled/disabled.
	private static boolean m_isLoggingEnabled;
	
	static {
		m_logContexts = new HashMap();
		m_appenderConfigurationMap = new Hashtable();
	}		

	/**
	 * Returns an instantiated instance of this class.
	 * 
	 * @return The <code>LogManagerContext</code> instance
	 */
	public static LogManagerContext getInstance()
	throws Exception {
		// Each call creates a new instance, registers its two listeners and reloads all settings
		// into the shared static state.
		m_instance = new LogManagerContextImpl();
		m_instance.loadProperties();
		return m_instance;
	}
	
	/**
	 * Copied into a typed array in Hashtable order, which need not match configuration order. An
	 * empty map gives an empty array.
	 */
	public ConfigurationProperties[] getAppenderProperties() {
		final Object[] properties = m_appenderConfigurationMap.values().toArray();
		final int size = properties.length;
		final ConfigurationProperties[] configurationProperties = 
			new ConfigurationProperties[size];
		System.arraycopy(properties, 0, configurationProperties, 0, size);
		return configurationProperties;
	}

	/**
	 * Returns a list of all log context definitions that have been found to
	 * be contained within the server environment and instantiated for this
	 * particular logger.
	 * 
	 * @return  <code>LogContext</code> listing
	 */
	public final Log4JLogContext[] getLogContexts() {
		// The order comes from HashMap iteration, not from configuration order.
		final Object[] logContexts = m_logContexts.values().toArray();
		final int size = logContexts.length;
		final Log4JLogContext[] loggerContexts = 
			new Log4JLogContext[size];
		System.arraycopy(logContexts, 0, loggerContexts, 0, size);
		return loggerContexts;
	}
	
	/* (non-Javadoc)
	 * @see com.drabenix.util.nlog.LogManagerContext#getLogManagerClassName()
	 */
	public String getLogManagerClassName() {	
		return Log4JLogManagerImpl.class.getName();
	}

	/* (non-Javadoc)
	 * @see com.drabenix.util.nlog.LogManagerContext#getDefaultLoggingDirectory()
	 */
	public String getDefaultLoggingDirectory() {	
		return m_defaultLoggingDirectory;
	}

	/* (non-Javadoc)
	 * @see com.drabenix.util.nlog.LogManagerContext#isLoggingEnabled()
	 */
	public final boolean isLoggingEnabled() {
		return m_isLoggingEnabled;
	}
	
	/* (non-Javadoc)
	 * @see com.drabenix.util.nlog.LogManagerContext#close()
	 */
	public void close() {	
	}


	private LogManagerContextImpl() {
		m_globalConfigurationChangeListener =
			new GlobalConfigurationChangeListener();		
		m_appenderConfigurationChangeListener =
			new AppenderConfigurationChangeListener();		
	}

	/**
	 * Loads and sets the property values for all configured logging 
	 * elements defined within the server environment and instantiates
	 * this information within this implementation. 
	 */
	private final void loadProperties()
	throws Exception {
		
		// Register listeners for changes in properties.
		m_eventContext.addNamingListener(GLOBAL_SETTINGS_BRANCH_KEY,
			EventContext.OBJECT_SCOPE, m_globalConfigurationChangeListener);		
		// Any change under "configuration-master-list" triggers a full re-read of
		// APPENDERS_BRANCH_KEY and a manager refresh.
		m_eventContext.addNamingListener("configuration-master-list",
			EventContext.OBJECT_SCOPE, m_appenderConfigurationChangeListener);
		
		// Load and configure the Globals Settings property.
		final Properties globalsProperties = (Properties)
			m_eventContext.lookup(GLOBAL_SETTINGS_BRANCH_KEY);
		// The log directory is resolved against the working directory. A missing or non-"true"
		// isEnabled switches all logging off.
		setProperties(globalsProperties);
		
		// Load and configure the Appender property list.
		final List appenderProperties = (List)
			m_eventContext.lookup(APPENDERS_BRANCH_KEY);
		buildAppenderConfigurationMap(appenderProperties);
		
		// Load and configure the Loggers property list.
		final List loggersProperties = (List)
			m_eventContext.lookup(LOGGERS_BRANCH_KEY);
		buildLogContextMap(loggersProperties);

	}
	
	/**
	 * Sets the configuration file properties for the Logging Manager 
	 * 
	 * @param globalsProperties
	 *            The configuration properties
	 */
	private final static void setProperties(final Properties globalsProperties) {		
		// Set the default logging directory.
		m_defaultLoggingDirectory = Home.resolvePathName(
			Home.getWorkingDirectory(), globalsProperties.getProperty(LOGGING_DIRECTORY_KEY));
		
		// Set the flag indicating if logging is enabled.
		m_isLoggingEnabled = new Boolean(
			globalsProperties.getProperty(IS_ENABLED_BIND_KEY)).booleanValue();
		
	}

	
	/**
	 * Constructs and instantiates each log element defined for the server environment.
	 * For each log defined as a section within the configuration
	 * a log context is created and added to the global map of log contexts.
	 * 
	 * @param deploymentList
	 * @throws Exception
	 */
	private final void buildLogContextMap(
		final List deploymentList)
		throws Exception {

		// Each log context registers its own change listener under its composite id.
		final Iterator iter = deploymentList.iterator();
		while (iter.hasNext()) {
			final ConfigurationProperties properties =
				(ConfigurationProperties)iter.next();
			final LogContextImpl logContext =
				new LogContextImpl(this, properties.getCompositeId());
			logContext.setProperties(properties);
			// The log name is known only after setProperties, so the context must be stored after
			// that call.
			m_logContexts.put(logContext.getLogName(), logContext);
		}
	}
	
	/**
	 * Loads all the appender configuration properties into a static map. This is a
	 * convenience method to allow for only doing a single lookup on the explicit appender 
	 * nodes.
	 * 
	 * @param appenderProperties appenderProperties as a list of configuration properties
	 *  
	 */
	private final static void buildAppenderConfigurationMap(final List appenderProperties) {
		m_appenderConfigurationMap.clear();
		final Iterator iter = appenderProperties.iterator();
		while (iter.hasNext()) {
			final ConfigurationProperties properties =
				(ConfigurationProperties)iter.next();
			// For duplicate instance ids, the last entry in the list wins.
			m_appenderConfigurationMap.put(properties.getInstanceId(), properties);
		}
	}
	
	/**
	 * Inner class listener defines handling for global configuration property value changes.
	 * For each change to the global configuration Properties object the configuration properties
	 * for the this class are modified.  
	 */
	private final class GlobalConfigurationChangeListener
	implements ObjectChangeListener {

		/**
		 * Synchronizes on this listener only, so overlapping notifications are serialized but
		 * readers of the static fields are not.
		 */
		public synchronized void objectChanged(NamingEvent namingEvent) {
			// Get the new globals properties for this class.				
			final ConfigurationProperties newProperties =
				(ConfigurationProperties)namingEvent.getNewBinding().getObject();
			// Update the properties.
			setProperties(newProperties);
		}

		public void namingExceptionThrown(NamingExceptionEvent namingExceptionEvent) {			
		}		
	}
	
	/**
	 * Static because it uses only static state.
	 */
	private static final class AppenderConfigurationChangeListener
	implements ObjectChangeListener {

		/**
		 * The appender branch is re-read from the context rather than taken from the event. Any
		 * failure, including during refresh, is dropped and leaves the map as far as it got.
		 */
		public synchronized void objectChanged(NamingEvent namingEvent) {			
			try {
				// Update the appender properties map.
				buildAppenderConfigurationMap(
					(List)m_eventContext.lookup(APPENDERS_BRANCH_KEY));
				// Refresh the manager.
				((Log4JLogManagerImpl)LogManager.getInstance()).refresh();
			}
			catch (Exception e) {}
		}

		public void namingExceptionThrown(NamingExceptionEvent namingExceptionEvent) {			
		}
	}	
}
