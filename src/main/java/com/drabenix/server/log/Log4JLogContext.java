package com.drabenix.server.log;

import com.drabenix.util.nlog.LogContext;

/**
 * The context information necessary for the <code>Log4JLogManager</code>.
 */
public interface Log4JLogContext extends LogContext {
	/**
	 * Names that are looked up in the manager's appender map and attached to this log.
	 */
	public String[] getAppenderNames();
    
    public void setLogListener(Log4JLogListener logListener);
    
    public Log4JLogListener getLogListener();
}
