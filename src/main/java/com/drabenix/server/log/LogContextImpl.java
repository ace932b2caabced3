package com.drabenix.server.log;

import com.drabenix.util.Home;
import com.drabenix.util.config.ConfigurationProperties;

import java.util.StringTokenizer;

import javax.naming.event.EventContext;
import javax.naming.event.NamingEvent;
import javax.naming.event.NamingExceptionEvent;
import javax.naming.event.ObjectChangeListener;

/**
 * The <code>LogContextImpl</code> class implements the <code>Log4JLogContext</code>
 * interface and is responsible for all of the message logging context resources
 * associated with a given log.  The configuration of a log is held under a bind
 * key within the server environment in the form of a <code>ConfigurationProperties</code>
 * Object.  When the properties are set, a listener for changes to the log
 * configuration settings is registered.  Any changes to the underlying configuration
 * properties cause a notification to be received by this class that results in the
 * modified configuration settings being refreshed within this context.
 */
public final class LogContextImpl
implements Log4JLogContext {

	/**
	 * Key of the log's priority value in its configuration properties. A missing or empty value
	 * falls back to DEFAULT_LOG_PRIORITY_LEVEL.
	 */
	private final static String PRIORITY_BIND_KEY = "priority";
	
	private final static String IS_ENABLED_BIND_KEY = "isEnabled";		
	
	private final static String APPENDERS_SEQUENCE_BIND_KEY = "appenders";

	private final static String DEFAULT_APPENDER_BIND_KEY = "Default";
	
	public final static String DEFAULT_LOG_PRIORITY_LEVEL = "debug";	
	
	private final LogManagerContextImpl m_logManagerContext;

	private Log4JLogListener m_logListener;

	private final String m_bindKey;
	
	private String m_logName;	
	
	private boolean m_isEnabled;
	
	private String m_priorityLevel;

	private volatile String[] m_appenderNames;	
	
	private final LogPropertiesListener m_logPropertiesListener;
	
	/* (non-Javadoc)
	 * @see com.drabenix.util.nlog.LogContext#getLogListenerClassName()
	 */
	public String getLogListenerClassName() {		
		return Log4JLogListenerImpl.class.getName();
	}
	
	/* (non-Javadoc)
	 * @see com.drabenix.util.nlog.LogContext#getLogName()
	 */
	public String getLogName() {
		return m_logName;
	}
	
	/* (non-Javadoc)
	 * @see com.drabenix.util.nlog.LogContext#isEnabled()
	 */
	public boolean isEnabled() {
		// Logging happens only when both the manager-wide flag and this log's own flag are true.
		return m_logManagerContext.isLoggingEnabled()&m_isEnabled;
	}
	
	/* (non-Javadoc)
	 * @see com.drabenix.util.nlog.LogContext#getPriority()
	 */
	public String getPriority() {
		return m_priorityLevel;
	}


	/* (non-Javadoc)
	 * @see com.drabenix.server.log.Log4JLogContext#getAppenderNames()
	 */
	public String[] getAppenderNames() {
		return m_appenderNames;
	}	
	
	/**
	 * Sets the log listener of this context. It may only be set once.
	 */
	public void setLogListener(Log4JLogListener logListener) {		
		// Only the first non-null listener is kept and later calls throw. Passing null leaves the
		// slot open for another call.
		if (m_logListener==null) {
			m_logListener = logListener;
			return;			
		}
		throw new UnsupportedOperationException(
			"Error: the method setLogListener may only be called and set once.");
	}

	/**
	 * Returns the log listener of this context.
	 */
	public Log4JLogListener getLogListener() {
		return m_logListener;		
	}

	/**
	 * The initial values are applied before the listener is registered, so they are in place
	 * before any change notification can update them.
	 */
	final void setProperties(ConfigurationProperties properties) throws Exception {
		
		final EventContext eventContext = Home.getInitialContext();
		
		// Update the properties based on the configuration elements
		// within the properties.
		updateProperties(properties);

		// Register a listener on this log element.
		eventContext.addNamingListener(
			m_bindKey, EventContext.OBJECT_SCOPE, m_logPropertiesListener);		
		
	}
	
	private final void updateProperties(final ConfigurationProperties properties) {
		
		// With null properties the method returns early and leaves all current settings unchanged.
		if (properties==null) {
			new IllegalArgumentException("Error: the parameter 'properties' may not be NULL.");
			return;
		}
		
		// set the log name based on the configuration id.
		m_logName = properties.getInstanceId();
		
		String value;
				
		// Configure the log enablement
		value = properties.getProperty(IS_ENABLED_BIND_KEY);
		// Boolean parsing is case-insensitive. "TRUE" enables the log, any other non-empty text
		// such as "yes" disables it, and a missing or empty value enables it.
		if (value!=null&&value.length()>0) {
			m_isEnabled = new Boolean(value).booleanValue();
		}
		else {
			m_isEnabled = true;
		}
		
		// Configure the log priority level.
		value = properties.getProperty(PRIORITY_BIND_KEY);
		if (value!=null&&value.length()>0) {
			m_priorityLevel = value;
		}
		else {
			// Both configured and default values are upper-cased below, so "debug" becomes
			// "DEBUG".
			m_priorityLevel = DEFAULT_LOG_PRIORITY_LEVEL;
		}
		// Convert the priority level to upper-case.
		m_priorityLevel = m_priorityLevel.toUpperCase();	
		
		// Configure the appenders.
		value = properties.getProperty(APPENDERS_SEQUENCE_BIND_KEY);		
		if (value!=null&&value.length()>0) {
			// Example: " A, B ,C" gives ["A", "B", "C"]. StringTokenizer skips empty tokens, so
			// "A,,B" gives two names and a value of only commas gives an empty array.
			final StringTokenizer st = new StringTokenizer(value, ",");
			final String[] appenderNames = new String[st.countTokens()];
			int counter = 0;
			while (st.hasMoreTokens()) {
				final String appenderName = st.nextToken();       			    
    			// Tokens keep the whitespace around the separators, so trim them.
    			appenderNames[counter] = appenderName.trim();
    			counter++;
			}
			m_appenderNames = appenderNames;
		}
		else {
			// With no appenders configured, the log uses the single appender "Default".
			m_appenderNames = new String[] { DEFAULT_APPENDER_BIND_KEY };
		}
		// Refresh the log listener.
		if (m_logListener!=null) {
			m_logListener.refresh();
		}
	}
	
	/**
	 * Fires when the object bound at m_bindKey changes and re-applies the new properties.
	 * Exceptions from the update are dropped and do not reach the notifying context.
	 */
	private final class LogPropertiesListener
	implements ObjectChangeListener {


		public void objectChanged(NamingEvent namingEvent) {
			
			final ConfigurationProperties newProperties =
				(ConfigurationProperties)namingEvent.getNewBinding().getObject();
			
			try {
				// Update the locally declared properties.
				updateProperties(newProperties);
			}
			catch (Exception e) {
				// Updates that cannot be applied are ignored.
			}
		}

		public void namingExceptionThrown(NamingExceptionEvent namingExceptionEvent) {			
		}		
	}	
	
	/**
	 * Until setProperties runs, the log name and appender names are null, the log is enabled, and
	 * the priority is the lower-case default.
	 */
	LogContextImpl(
		LogManagerContextImpl logManagerContext,
		String bindKey) {
		m_logManagerContext = logManagerContext;
		m_bindKey = bindKey;
		m_logPropertiesListener = new LogPropertiesListener();		
		m_isEnabled = true;
		m_priorityLevel = DEFAULT_LOG_PRIORITY_LEVEL;
	}
	


}
