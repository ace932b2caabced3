package com.drabenix.server;

import com.drabenix.error.TLException;
import com.drabenix.server.workunit.WorkUnit;
import com.drabenix.util.security.AuthenticationHandler;

/**
 * Provides the methods used to authenticate users, open user sessions, and
 * close user sessions.
 */
public interface Authentication extends AuthenticationHandler {
   
   /**
    * Log the user on to the system, and create a valid system session.
    * @param workUnit A WorkUnit object containing the tracked state of the 
    *    current request, and the complete log message. The method is
    *    responsible for closing this object, and logging the completion
    *    of the request.
    * @throws TLException If an error occurs while processing the log on
    *    request.
    */
   void logon(WorkUnit workUnit) throws TLException;
   
   /**
    * Terminate a valid system session for the user. 
    * @param workUnit A WorkUnit object containing the tracked state of the 
    *    current request, and the complete log message. The method is
    *    responsible for closing this object, and logging the completion
    *    of the request.
    * @throws TLException If an error occurs while processing the log off
    *    request. 
    */
   void logoff(WorkUnit workUnit) throws TLException;
}
