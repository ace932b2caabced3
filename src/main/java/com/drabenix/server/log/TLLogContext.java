/*
 * Holds a log's name, enabled flag and priority exactly as given to the constructor; nothing
 * changes them later, and no global switch or default priority is applied.
 */
package com.drabenix.server.log;

import com.drabenix.util.nlog.LogContext;

public class TLLogContext
  implements LogContext {

  private String m_name;

  private boolean m_isEnabled;

  /**
   * TLLogListener matches this against upper-case names such as "DEBUG".
   */
  private String m_priority;

  public TLLogContext(String name, boolean isEnabled, String priority) {
    m_name = name;
    m_isEnabled = isEnabled;
    m_priority = priority;
  }

  /**
   * @return Returns the name.
   */
  public String getLogName() {
    return m_name;
  }

  /**
   * @see com.drabenix.util.nlog.LogContext#isEnabled()
   */
  public boolean isEnabled() {
    return m_isEnabled;
  }

  /**
   * @see com.drabenix.util.nlog.LogContext#getPriority()
   */
  public String getPriority() {
    return m_priority;
  }

}
