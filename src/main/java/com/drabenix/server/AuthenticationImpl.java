/*
 * Handles logon, logoff and credential checks for the server. Logon puts a system session in the
 * request state, opens a user session from the work unit's parameters, can override its default
 * database, and writes the new session id to the response. Logoff looks up the active session by
 * id and flags it for termination. Authenticate checks credentials held in an AuthenticationObject
 * and returns a new one with the session id and idle timeout, or null on failure. Each method
 * clears or releases what it set up in a finally block, and logon and logoff also close the work
 * unit.
 */
package com.drabenix.server;

import com.drabenix.error.TLException;
import com.drabenix.error.server.LicenseExpiredException;
import com.drabenix.error.system.AuthenticationException;
import com.drabenix.error.system.InvalidSessionIdException;
import com.drabenix.error.system.LogoffFailedException;
import com.drabenix.error.system.LogonFailedException;
import com.drabenix.server.common.RequestStateManager;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.entryid.ExternalEntryId;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.session.ActiveSessionList;
import com.drabenix.server.session.ActiveUserSessionList;
import com.drabenix.server.session.Session;
import com.drabenix.server.session.SessionFactory;
import com.drabenix.server.workunit.WorkUnit;
import com.drabenix.util.AuthenticationObject;
import com.drabenix.util.nlog.LogEvent;

import java.net.URL;

/**
 * Implements the methods used to authenticate users, open user sessions, and
 * close user sessions.
 */
class AuthenticationImpl extends AbstractLogHandler implements Authentication {
   
   /**
    * Log the user on to the system, and create a valid system session.
    * @param workUnit A WorkUnit object containing the tracked state of the 
    *    current request, and the complete log message. The method is
    *    responsible for closing this object, and logging the completion
    *    of the request.
    * @throws TLException If an error occurs while processing the log on
    *    request.
    */
   public void logon(WorkUnit workUnit) throws TLException {
      Session session = null;
      Session userSession = null;
      // Guards against writing an error response after the success response has been written, as
      // when the audit call after it throws.
      boolean responseWritten = false;
      
      try {
         auditReceivedLog(AUDIT_LOG, workUnit);
         
         // The system session is placed in request state before the user session is created and is
         // removed again in the finally block.
         session = SessionFactory.createSystemSession();
         RequestStateManager.setSession(session);
         userSession = SessionFactory.createUserSession(workUnit.getFunctionParameters().getUserName(), 
               workUnit.getFunctionParameters().getUserPassword());
         
         // The database override is optional; a malformed URI fails here and is reported as a
         // logon failure by the Throwable handler.
         if (workUnit.getFunctionParameters().getUserDatabaseURI() != null) {
            userSession.overrideDefaultDatabase(
                  new ExternalEntryId(new URL(workUnit.getFunctionParameters().getUserDatabaseURI())));
         }
         
         // Replaces the supplied name with the user record's name and stores the session id, so
         // later logging of this work unit shows them.
         workUnit.getFunctionParameters().setUserName(userSession.getUser().getUserName());
         workUnit.getFunctionParameters().setSessionId(userSession.getSessionId());
         
         workUnit.getResponseDocument().writeLogonResponse(userSession.getSessionId().toString());
         responseWritten = true;
         
         auditSendLog(AUDIT_LOG, workUnit);
      }
      catch (LicenseExpiredException e) {      
         InvalidSessionIdException licError = new InvalidSessionIdException(e);
         licError.setArguments(workUnit.getFunctionParameters().getSessionId().toString());
         
         auditErrorLog(AUDIT_LOG, workUnit);
         
         if (!responseWritten) {
            workUnit.getResponseDocument().writeSessionExceptionResponse(e.getCode(), e.getMessage());
         }
         
         throw e;
      }
      catch(Throwable logonError) {   
         LogonFailedException logonFailedError = new LogonFailedException(logonError);
         logonFailedError.setArguments(workUnit.getRequestId());
         
         auditErrorLog(AUDIT_LOG, workUnit);
         
         if (!responseWritten) {
            workUnit.getResponseDocument().writeSessionExceptionResponse(logonFailedError.getCode(), logonFailedError.getMessage());
         }
         
         throw logonFailedError;
      } finally {
         // The system session is flagged for termination so it lives for this request only, while
         // the user session is just released and stays usable by its id.
         RequestStateManager.clearRequestState();
         
         if (userSession != null) {
            userSession.release();
         }
         
         if (session != null) {
            session.flagForTermination();
            session.release();
         }
         
         // The work unit is closed on every path, success or failure, as the interface contract
         // requires.
         workUnit.close();
         traceInfoLog(TRACE_LOG, workUnit, LOG_COMPLETE);
      }
   }
   
   /**
    * Terminate a valid system session for the user. 
    * @param workUnit A WorkUnit object containing the tracked state of the 
    *    current request, and the complete log message. The method is
    *    responsible for closing this object, and logging the completion
    *    of the request.
    * @throws TLException If an error occurs while processing the log off
    *    request. 
    */
   public void logoff(WorkUnit workUnit) throws TLException {
      Session session = null;
      boolean responseWritten = false;
      
      try {
         auditReceivedLog(AUDIT_LOG, workUnit);
         // Acquire is paired with the release in the finally block; if acquiring throws, session
         // stays null and nothing is released.
         session = ActiveSessionList.acquireSession(workUnit.getFunctionParameters().getSessionId());
         
         // The session is only flagged here; it is released in the finally block.
         session.flagForTermination();
         
         workUnit.getResponseDocument().writeLogoffResponse();
         responseWritten = true;
         
         auditSendLog(AUDIT_LOG, workUnit);
      }
      catch (LicenseExpiredException e) {
         InvalidSessionIdException licError = new InvalidSessionIdException(e);
         licError.setArguments(workUnit.getFunctionParameters().getSessionId().toString());
         
         auditErrorLog(AUDIT_LOG, workUnit);
         
         if (!responseWritten) {
            workUnit.getResponseDocument().writeSessionExceptionResponse(e.getCode(), e.getMessage());
         }
         
         throw e;
      }
      catch(Throwable logoffError) {   
         LogoffFailedException logoffFailedError = new LogoffFailedException(logoffError);
         logoffFailedError.setArguments(workUnit.getRequestId());
         
         auditErrorLog(AUDIT_LOG, workUnit);
         
         if (!responseWritten) {
            workUnit.getResponseDocument().writeSessionExceptionResponse(logoffFailedError.getCode(), logoffFailedError.getMessage());
         }
         
         throw logoffFailedError;
      }
      finally {
         if (session != null) {
            session.release();
         }
         
         workUnit.close();
         traceInfoLog(TRACE_LOG, workUnit, LOG_COMPLETE);
      }
   }
   
   /**
    * Returns null instead of throwing for a wrong credential type and for most failures; only
    * LicenseExpiredException leaves the method.
    */
   public AuthenticationObject authenticate(Object credentials) throws TLException {
      AuthenticationObject result = null;      
      Session systemSession = null;
      Session session = null;
      String userName;
      String password;
      
      try {
         // Credentials of any other type give null at once, with nothing logged and no session
         // created.
         AuthenticationObject authenticationCredentials = (AuthenticationObject) credentials;
         userName = authenticationCredentials.getUserName();
         password = authenticationCredentials.getPassword();
      } catch (ClassCastException e) {
         return result;
      }
      
      try {
         // The user session does not exist yet, so this audit event has a null session id.
         auditLog(TAG_RECEIVE, FUNCTION_AUTHENTICATE, session, userName);
         
         systemSession = SessionFactory.createSystemSession();
         RequestStateManager.setSession(systemSession);
         session = SessionFactory.createUserSession(userName, password);
         
         String databaseURI = ((AuthenticationObject)credentials).getDefaultDatabaseURI();
         if (databaseURI != null) {
            URL databaseURL = new URL(databaseURI);
            ExternalEntryId externalDatabaseId = new ExternalEntryId(databaseURL);
            // The internal id is built only to check that the database resolves; a failure is
            // traced, and the override is still applied.
            try {
               // resolve the database id; failures are only traced
               new InternalEntryId(externalDatabaseId);
            }
            catch(Exception userIgnore) {
               traceLog(userIgnore, FUNCTION_AUTHENTICATE, session, userName);
            }
            session.overrideDefaultDatabase(externalDatabaseId );
         }
         
         // Members of the "admin" group get 0; other users get the active list's minimum idle time
         // before timeout.
         long minimumIdleTimeBeforeTimeout = 0L;
			if (!session.getUser().isMemberOfSecurityGroup("admin")) {
				// non-admin users are subject to time outs
				minimumIdleTimeBeforeTimeout = ActiveUserSessionList.getUserListInstance().getMinimumIdleTimeBeforeTimeout();
			}
			
         // The result pairs the new session id and idle time with the user name and password that
         // were passed in.
         result = new AuthenticationObject(
               session.getSessionId().toString(),
               minimumIdleTimeBeforeTimeout,
               userName, 
               password);      
      } catch (TLException error) {
         // License expiry is traced and rethrown; other TLExceptions are audited as errors,
         // traced, and give null.
         if (error instanceof LicenseExpiredException) {
            TraceLogMessage.error("License expired.", error);
            throw error;
         } else {
            AuthenticationException e = new AuthenticationException(error);
            auditLog(TAG_ERROR, FUNCTION_AUTHENTICATE, session, userName);
            traceLog(e, FUNCTION_AUTHENTICATE, session, userName);
         }
         
         return result;
      } catch (Exception error) {         
         AuthenticationException e = new AuthenticationException(error);
         errorLog(error, TAG_ERROR, FUNCTION_AUTHENTICATE, session, userName);
         traceLog(e, FUNCTION_AUTHENTICATE, session, userName);
         
         return result;
      } finally {
         // Same cleanup as logon: the request state is cleared, the user session released, and the
         // system session flagged and released.
         RequestStateManager.clearRequestState();
         
         if (session != null) {
            session.release();
         }
         
         if (systemSession != null) {
             systemSession.flagForTermination();
             systemSession.release();
         }
       }   
       
       // Reached only on success, because each catch branch returns or throws.
       auditLog(TAG_SEND, FUNCTION_AUTHENTICATE, session, userName);
       
       return result;
   }
   
   /**
    * Differs from traceLog only by the extra message field; both write to the trace log at ERROR
    * level and only when that level is enabled.
    */
   private static void errorLog(Exception e, String message, String functionName, 
         Session session, String userName) 
   {
      if (TRACE_LOG.isEnabledFor(LogEvent.ERROR)) {
         LogEvent event = LogEvent.ERROR.newFor(TRACE_LOG);
         event.set("exception", e);
         event.set("message", message);
         event.set("function", functionName);
         // A null session gives a null session id, as happens when the failure comes before the
         // user session exists.
         event.set("session-id", session == null ? null : session.getSessionId());
         event.set("user-name", userName);
         
         TRACE_LOG.log(event);
      }
   }      

   private static void traceLog(Exception e, String functionName, 
         Session session, String userName) 
   {
      if (TRACE_LOG.isEnabledFor(LogEvent.ERROR)) {
         LogEvent event = LogEvent.ERROR.newFor(TRACE_LOG);
         event.set("exception", e);
         event.set("function", functionName);
         event.set("session-id", session == null ? null : session.getSessionId());
         event.set("user-name", userName);
         
         TRACE_LOG.log(event);
      }
   }
   
   /**
    * Audit events go to the audit log at INFO level whenever that log is enabled.
    */
   private static void auditLog(String message, String functionName, 
         Session session, String userName) 
   {
      if (AUDIT_LOG.isEnabled()) {
         LogEvent event = LogEvent.INFO.newFor(AUDIT_LOG);
         event.set("message", message);
         event.set("function", functionName);
         event.set("session-id", session == null ? null : session.getSessionId());
         event.set("user-name", userName);
         
         AUDIT_LOG.log(event);
      }
   }
}
