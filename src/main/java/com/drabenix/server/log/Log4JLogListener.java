package com.drabenix.server.log;

import com.drabenix.util.nlog.LogListener;

/**
 * The "log" in log4j. A container of specific
 * <code>org.apache.log4j.Logger</code>. This class is responsible for setting
 * up the logging levels and appenders.
 */
public interface Log4JLogListener extends com.drabenix.util.nlog.LogListener {
    /**
     * Reapplies the context's current priority as the logger level.
     */
    public void refresh();
}
