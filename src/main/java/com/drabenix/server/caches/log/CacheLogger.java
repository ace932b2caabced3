/*
 * Provides one process-wide logger for cache activity, bound at class load to the log listener
 * named ObjectCacheLog. Each level method routes through one check that drops messages the
 * listener is not enabled for.
 */
package com.drabenix.server.caches.log;

import com.drabenix.util.nlog.LogEvent;
import com.drabenix.util.nlog.LogException;
import com.drabenix.util.nlog.LogListener;
import com.drabenix.util.nlog.LogManager;

public class CacheLogger {

   private static final String CACHE_LOGGER_NAME = "ObjectCacheLog";
   
   private static final CacheLogger CACHELOGGER = new CacheLogger();
   private LogListener m_logListener;
   
   /**
    * If the listener lookup fails, every log call becomes a silent no-op; the assert only fires
    * when assertions are enabled.
    */
   private CacheLogger() {
      try {
         m_logListener = LogManager.getInstance().getLogListener(CACHE_LOGGER_NAME);
      } catch (LogException e) {
         m_logListener = null;
         assert(false): e.getMessage();
      }
   }

   public static CacheLogger getInstance() {
      return CACHELOGGER;
   }
   
   public void logInfo(String message) {
      logLogEvent(LogEvent.INFO, message);
   }

   public void logError(String message) {
      logLogEvent(LogEvent.ERROR, message);
   }

   public void logWarn(String message) {
      logLogEvent(LogEvent.WARN, message);
   }

   public void logDebug(String message) {
      logLogEvent(LogEvent.DEBUG, message);
   }
   
   private void logLogEvent(LogEvent logEvent, String message) {
      // Checking the level first avoids building an event that would be discarded.
      if ((m_logListener != null) && m_logListener.isEnabledFor(logEvent)) {
         m_logListener.log(logEvent.newFor(m_logListener).set("message", message));
      }
   }
}
