/*
 * Process-wide singleton that forwards messages at five levels to the log listener named "JMSLog",
 * obtained from LogManager. The listener is looked up once, when the class initializes. If the
 * lookup fails, the field stays null and every log call does nothing; with assertions enabled,
 * that failure instead aborts class initialization.
 */
package com.drabenix.server.messaging.log;

import com.drabenix.util.nlog.LogEvent;
import com.drabenix.util.nlog.LogException;
import com.drabenix.util.nlog.LogListener;
import com.drabenix.util.nlog.LogManager;

public class JMSLogger
{
    private static final String JMS_LOGGER_NAME = "JMSLog";
    private static final JMSLogger JMSLOGGER = new JMSLogger();

    private LogListener m_logListener;

    private JMSLogger()
    {
        try
        {
            m_logListener = LogManager.getInstance().getLogListener(JMS_LOGGER_NAME);
        }
        catch (LogException le)
        {
            m_logListener = null;
            assert false : le.getMessage();
        }
    }

    public static JMSLogger getInstance()
    {
        return JMSLOGGER;
    }

    public void logInfo(String msg)
    {
        logLogEvent(LogEvent.INFO, msg);
    }

    public void logError(String msg)
    {
        logLogEvent(LogEvent.ERROR, msg);
    }

    public void logFatal(String msg)
    {
        logLogEvent(LogEvent.FATAL, msg);
    }

    public void logWarn(String msg)
    {
        logLogEvent(LogEvent.WARN, msg);
    }

    public void logDebug(String msg)
    {
        logLogEvent(LogEvent.DEBUG, msg);
    }

    private void logLogEvent(LogEvent event, String msg)
    {
        // The null test covers a failed lookup, and the level test skips building an event the
        // listener would discard.
        if ((m_logListener != null) && m_logListener.isEnabledFor(event))
        {
            // The text is stored on the event under the key "message".
            m_logListener.log(event.newFor(m_logListener).set("message", msg));
        }
    }
}
