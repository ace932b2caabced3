/*
 * Base for request handlers that writes audit and trace log events about a work unit. The two log
 * listeners are fetched by name from the log manager once, when the class loads, and are shared by
 * every subclass. The audit methods add a fixed message tag and, for received and sent events, a
 * user name resolved from the session in the current request state. Each method builds an event
 * only when its listener is enabled, so disabled logs cost no work.
 */
package com.drabenix.server;

import com.drabenix.error.server.UserException;
import com.drabenix.server.common.RequestStateManager;
import com.drabenix.server.session.Session;
import com.drabenix.server.workunit.WorkUnit;
import com.drabenix.server.workunit.documents.ResultSetResponseDocument;
import com.drabenix.util.nlog.LogEvent;
import com.drabenix.util.nlog.LogEventLevel;
import com.drabenix.util.nlog.LogListener;
import com.drabenix.util.nlog.LogManager;

abstract class AbstractLogHandler {
   static final LogListener TRACE_LOG
         = LogManager.getInstance().getLog("TraceLog"); 
            
   static final LogListener AUDIT_LOG
         = LogManager.getInstance().getLog("AuditLog");
            
   /**
    * True when the system property server.tx.debug is set to any value, even an empty one; it is
    * read once at class load, so setting the property later has no effect.
    */
   protected static final boolean TX_DEBUG
         = System.getProperty("server.tx.debug") != null;
   
   static final String TAG_RECEIVE = "receive";
   static final String TAG_SEND = "send";
   static final String TAG_ERROR = "*** ERROR";
   static final String TAG_USER_UNKNOWN = "unknown";
   static final String TAG_USER_ANONYMOUS = "anonymous";
   
   static final String FUNCTION_AUTHENTICATE = "authenticate";
   
   static final String LOG_COMPLETE = "completed";
   
   /**
    * Wraps the work unit in a result set response and appends it to the work unit's own response
    * document.
    */
   protected void addResultSetResponseDocument(WorkUnit workUnit) {
      ResultSetResponseDocument responseDocument = new ResultSetResponseDocument(workUnit);
      
      workUnit.getResponseDocument().addResponseDocument(responseDocument);
   }
   
   /**
    * User name rule: the session's login name; "unknown" if fetching the user throws
    * UserException; "anonymous" if the request state holds no session.
    */
   protected void auditReceivedLog(LogListener listener, WorkUnit workUnit) {
      if (listener.isEnabled()) {
         // The session comes from request state, so the name logged depends on what the caller has
         // placed in that state before this call.
         Session session = RequestStateManager.getInstance().getUserSession();
         LogEvent logEvent = workUnit.getLogEvent(LogEventLevel.INFO, listener);
         if (session != null) {
            try {
               logEvent.set("user-name", session.getUser().getLoginName());
            } catch (UserException e) {
               logEvent.set("user-name", TAG_USER_UNKNOWN);
            }
         } else {
            logEvent.set("user-name", TAG_USER_ANONYMOUS);
         }
         logEvent.set("message", TAG_RECEIVE);
         listener.log(logEvent);
      }
   }
   
   protected void auditSendLog(LogListener listener, WorkUnit workUnit) {
      if (listener.isEnabled()) {
         Session session = RequestStateManager.getInstance().getUserSession();
         LogEvent logEvent = workUnit.getLogEvent(LogEventLevel.INFO, listener);
         
         if (session != null) {
            try {
               logEvent.set("user-name", session.getUser().getLoginName());
            } catch (UserException e) {
               logEvent.set("user-name", TAG_USER_UNKNOWN);
            }
         } else {
            logEvent.set("user-name", TAG_USER_ANONYMOUS);
         }
         logEvent.set("message", TAG_SEND);
         listener.log(logEvent);
      }
   }
   
   /**
    * Error events record no user name, only the error tag, at ERROR level.
    */
   protected void auditErrorLog(LogListener listener, WorkUnit workUnit) {
      if (listener.isEnabled()) {
         LogEvent logEvent = workUnit.getLogEvent(LogEventLevel.ERROR, listener);
         logEvent.set("message", TAG_ERROR);
         listener.log(logEvent);
      }
   }
   
   /**
    * Unlike the audit methods, this accepts a null listener and checks the INFO level rather than
    * plain enablement.
    */
   protected void traceInfoLog(LogListener listener, WorkUnit workUnit, String status) {
      if (listener != null && listener.isEnabledFor(LogEvent.INFO)) {
         LogEvent logEvent = workUnit.getLogEvent(LogEventLevel.INFO, listener);
         logEvent.set("message", status);
         listener.log(logEvent);
      }
   }
}
