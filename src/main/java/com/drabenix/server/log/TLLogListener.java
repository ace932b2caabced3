/*
 * Filters events for one log context by level and passes accepted ones to the writer from
 * TLTraceLogWriter.getInstance(). The constructor turns the context's priority into a numeric
 * threshold once. The enabled check, name and priority are read from the context on each call, so
 * a later change to the enabled flag takes effect but a priority change leaves the threshold as it
 * was.
 */
package com.drabenix.server.log;

import com.drabenix.server.embedded.log.TLTraceLogWriter;
import com.drabenix.util.nlog.LogContext;
import com.drabenix.util.nlog.LogEvent;
import com.drabenix.util.nlog.LogListener;

import java.io.IOException;
import java.io.InputStream;

public class TLLogListener
  implements LogListener
{
  private LogContext m_context;
  
  /**
   * Threshold from 1 (DEBUG) to 5 (FATAL); events with a lower level code are dropped.
   */
  private int m_level;
  
  private TLTraceLogWriter m_writer;

  
  public TLLogListener(LogContext context) {
    assert (context!=null) :
      "TLXLogListener::<init>: context is null.";
    m_context=context; 
    m_writer = TLTraceLogWriter.getInstance();
    setPriority(context);    
  }

  /**
   * @see com.drabenix.util.nlog.LogListener#getLogName()
   */
  public String getLogName()
  {
    return m_context.getLogName();
  }
  
  /**
   * @see com.drabenix.util.nlog.LogListener#log(com.drabenix.util.nlog.LogEvent)
   */
  public void log(LogEvent event)
  {    
    assert (event != null) :
      "TLXLogListener::log(): event is null.";

    if (isEnabledFor(event))          
      m_writer.log(event);    
  }

  /**
   * @see com.drabenix.util.nlog.LogListener#isEnabledFor(com.drabenix.util.nlog.LogEvent)
   */
  public boolean isEnabledFor(LogEvent event)
  {
    assert (event != null) :
      "TLXLogListener::isEnabledFor(): event is null.";

    int eventLevel = event.getLevel().getCode();
    // Example: priority "WARN" gives m_level 3, so an event with code 2 is rejected and one with
    // code 3 or more passes while the context is enabled.
    return ((isEnabled()) && (eventLevel>=m_level));
    
  }
  
  /**
   * @see com.drabenix.util.nlog.LogListener#isEnabled()
   */
  public boolean isEnabled()
  {
    return m_context.isEnabled();
    
  }
  
  /**
   * @see com.drabenix.util.nlog.LogListener#getPriority()
   */
  public String getPriority()
  {
    return m_context.getPriority();
    
  }
  
  /**
   * @see com.drabenix.util.nlog.LogListener#getContext()
   */
  public LogContext getContext()
  {
    return m_context;
    
  }
  
  public InputStream getInputStream() throws IOException {
    // This listener offers no readable log content, so callers get null rather than a stream.
    return null;
  }
  
  // Maps the priority name to its level code; unknown names map to ERROR.
  private void setPriority(LogContext context) {    
    String priority=context.getPriority();    
    // Matching is exact and case-sensitive, so "warn" gives level 4; a null priority throws here.
    if (priority.equals("DEBUG"))    
      m_level=1;    
    else if (priority.equals("INFO"))
      m_level=2;
    else if (priority.equals("WARN"))
      m_level=3;
    else if (priority.equals("ERROR"))
      m_level=4;
    else if (priority.equals("FATAL"))
      m_level=5;
    else
      m_level=4;
  }

}
