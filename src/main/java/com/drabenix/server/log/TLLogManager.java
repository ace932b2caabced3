/*
 * Builds listeners only for the log named "TraceLog". init casts the context to
 * TLLogManagerContext and calls constructLogListener for each of its contexts. That method
 * registers a TLLogListener in m_loggers for "TraceLog" and returns a NullLogListener for every
 * other name without registering it. getLogListener substitutes the NullLogListener whenever the
 * base manager has no listener for a name, instead of returning null.
 */
package com.drabenix.server.log;

import com.drabenix.util.nlog.LogContext;
import com.drabenix.util.nlog.LogException;
import com.drabenix.util.nlog.LogListener;
import com.drabenix.util.nlog.LogManager;
import com.drabenix.util.nlog.LogManagerContext;
import com.drabenix.util.nlog.NullLogListener;

import java.util.Iterator;

public class TLLogManager extends LogManager{

  public TLLogManager() {
    super();
  }

  /**
   * @see com.drabenix.util.nlog.LogManager#init(com.drabenix.util.nlog.LogManagerContext)
   */
  protected void init(LogManagerContext context) throws LogException{
    super.init(context);
    
    // Any other LogManagerContext type fails here with a ClassCastException.
    TLLogManagerContext tlContext = (TLLogManagerContext)context;
    
    for (Iterator i=tlContext.getContexts(); i.hasNext();) {      
      
      LogContext logContext = (LogContext)i.next();
      constructLogListener(logContext);            
    }
  }

  /**
   * @see com.drabenix.util.nlog.LogManager#getLogListener(java.lang.String)
   */
  public LogListener getLogListener(String logName) throws LogException{
        
    LogListener listener = super.getLogListener(logName);
    if (listener==null)
      listener = NullLogListener.getInstance();
    return listener;
  }
  
  /**
   * @see com.drabenix.util.nlog.LogManager#constructLogListener(com.drabenix.util.nlog.LogContext)
   */
  protected LogListener constructLogListener(LogContext context) throws LogException
  {    
    LogListener listener = null;
    String logName = context.getLogName();
    
    // Name comparison is exact, so a context named "tracelog" gets the NullLogListener.
    if (logName.equals("TraceLog")) {
      listener = new TLLogListener(context);
      m_loggers.put(logName, listener);
    }
    else
      listener = NullLogListener.getInstance();
    return listener;
  }  

}
