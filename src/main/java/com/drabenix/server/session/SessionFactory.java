package com.drabenix.server.session;

import com.drabenix.error.server.ActiveSessionListClosedException;
import com.drabenix.error.server.ActiveSessionListFullException;
import com.drabenix.error.server.NoSessionsAllowedException;
import com.drabenix.error.server.SessionException;
import com.drabenix.error.server.UserException;
import com.drabenix.server.Server;
import com.drabenix.server.user.UserInstanceFactory;

/**
 * Responsible for creating new Session objects.  Sessions are registered
 * and placed into service on active status.  It also contains factory methods
 * for each of the different types of user sessions supported by the server
 * host.
 *
 */
public class SessionFactory
{

/*
=============================================================
class initialization
=============================================================
*/

   // kick off the session monitor
   static
   {
      // Touching the singleton forces SessionMonitor's class initialization, which builds the
      // monitor and loads its timeout, before any session can be created.
      try
      {
         SessionMonitor.getInstance();
      }
      catch( Throwable t )
      {
         // Any failure is only printed, so SessionFactory still initializes and sessions can be
         // created without a running monitor.
         t.printStackTrace();
      }
   }

/*
=============================================================
public FACTORY METHODS....
=============================================================
*/

   /**
    * Create and activate a new Session based on an AnonymousUserSessionState
    * object.  This will place the Session in an active state and it will
    * be added to the monitor for automatic idle timeout management.
    *
    * @return          The new Session object.
    * @exception       SessionException
    * @exception       ActiveSessionListClosedException
    * @exception       ActiveSessionListFullException
    */
   public static Session createAnonymousSession()
                       throws SessionException,
                              ActiveSessionListFullException,
                              ActiveSessionListClosedException
   {
      // Active-list full or closed errors from the Session constructor reach the caller unchanged.
      return new Session( new AnonymousUserSessionState() );
   }

   /**
    * Create and activate a new Session based on a NormalUserSessionState
    * object.  This will place the Session in an active state and it will
    * be added to the monitor for automatic idle timeout management.
    *
    * @param userName  The user name.
    * @param password  The user password.
    * @return          The new Session object.
    * @exception       ActiveSessionListClosedException
    * @exception       ActiveSessionListFullException    If the server cannot process
    *                    anymore sessions at this time.
    * @exception       UserException
    */
   public static Session createUserSession( String userName, String password )
                       throws SessionException,
                              UserException,
                              ActiveSessionListFullException,
                              ActiveSessionListClosedException
   {
      // Passes false, so a user who is an admin gets the admin session state.
      return createUserSession( userName, password, false );
   }
   
   /**
    * Create and activate a new Session based on a NormalUserSessionState
    * object.  This will place the Session in an active state and it will
    * be added to the monitor for automatic idle timeout management.
    *
    * @param userName   The user name.
    * @param password   The user password.
    * @param isForceNormal Set to true to force the session state to normal 
    *                      (i.e., do not convert to admin session state, even 
    *                      if user in question is admin)
    * @return          The new Session object.
    * @exception       SessionException
    * @exception       ActiveSessionListClosedException
    * @exception       ActiveSessionListFullException    If the server cannot process
    *                                                    anymore sessions at this time.
    * @exception       UserException
    */
   public static Session createUserSession( String 
                                            userName, 
                                            String 
                                            password,
                                            boolean
                                            isForceNormal )
                       throws SessionException,
                              UserException,
                              ActiveSessionListFullException,
                              ActiveSessionListClosedException
   {
      // The database engine builds the state from the credentials; a null id makes the final
      // overload assign a new session id.
      return createUserSession( userName,
                                 Server.getInstance()
                                       .getDatabaseEngine()
                                       .newNormalUserState( userName, 
                                                         password,
                                                         isForceNormal ),
                                 isForceNormal,
                                 null
                               );
   }

   /**
    * Create and activate a new Session based on a NormalUserSessionState
    * object.  This will place the Session in an active state and it will
    * be added to the monitor for automatic idle timeout management.
    *
    * @param userName      The user name.
    * @param isForceNormal Set to true to force the user into a normal state.  
    *                      This means that even though the user might be an 
    *                      admin, the Session will exclude admin privileges 
    *                      during execution.
    * @param sessionState  A review state instance.
    * @param id            The session id, or null to have one assigned.
    * @return          The new Session object.
    * @exception       SessionException
    * @exception       ActiveSessionListClosedException
    * @exception       ActiveSessionListFullException    If the server cannot process
    *                                                    anymore sessions at this time.
    * @exception       UserException
    */
   public static Session createUserSession( String 
                                            userName, 
                                            SessionState 
                                            sessionState,
                                            boolean
                                            isForceNormal,
                                            String
                                            id )
                       throws SessionException,
                              UserException,
                              ActiveSessionListFullException,
                              ActiveSessionListClosedException
   {
      Session session;
      
      // A non-null id must be a decimal long string, or Long.valueOf throws NumberFormatException.
      if( id == null )
      {
         session = new Session();
      }
      else
      {
         session = new Session( Long.valueOf( id ).longValue() );
      }

      // Admin status is read from the supplied state before the session's state is changed.
      boolean userIsAdmin = sessionState.isAdmin();

      // Admins bypass the allow-new-sessions switch, so they can still log in when new sessions
      // are disabled. Only non-admins trigger the verifier, and with it a configuration reload.
      if( !userIsAdmin && 
          !SessionVerifier.getInstance().isNewSessionAllowed() )
      {
         // The session already exists at this point, so it is flagged and released before the
         // throw rather than left behind by a rejected login.
         session.flagForTermination();
         session.release();
         throw new NoSessionsAllowedException();
      }
          
      // ...for admin users...
      if( userIsAdmin && 
              !isForceNormal ) 
      {
         // provide the full admin review state
         session.changeState( new AdminUserSessionState( UserInstanceFactory.getUser( userName ) ) );
      }
      else
      {
         // else just provide the normal (compartmentalized base state)
         session.changeState( sessionState );
      }

      return session;
   }

   
   /**
    * Create and activate a new Session based on a ReplicationUserSessionState
    * object.  This will place the Session in an active state and it will
    * be added to the monitor for automatic idle timeout management.
    *
    * @return          The new Session object.
    * @exception       SessionException
    */
   public static Session createReplicationSession()
                       throws SessionException
   {
      // Replication sessions go to their own active list, which is not expected to be full or
      // closed.
      try {
         Session tmpSessionObj = new Session( new ReplicationUserSessionState() );
         
         // replication sessions do not auto-commit
         tmpSessionObj.setAutoCommit( false );
         
         return tmpSessionObj;
      }
      catch( ActiveSessionListFullException alfe )
      {
         // With assertions disabled this path returns null, so callers can receive null instead of
         // a session.
         assert( false ) : "Active system-session list should never be full.";
         return null;
      }
      catch( ActiveSessionListClosedException alce )
      {
         assert( false ) : "Active system-session list should never be closed.";
         return null;
      }
   }


   /**
    * Create and activate a new Session based on a SystemUserSessionState
    * object.  This will place the Session in an active state, and it will
    * be added to the system user monitor which excludes it from being
    * considered during the automatic idle timeout management.
    *
    * @return          The new Session object.
    * @exception       SessionException
    */
   public static Session createSystemSession()
                           throws SessionException
   {
      try
      {
         // System sessions are placed on the system list, which the idle monitor never scans.
         return new Session( new SystemUserSessionState() );
      }
      catch( ActiveSessionListFullException alfe )
      {
         // this wont happen...
         assert( false ) : "Active system-session list should never be full.";
         // With assertions disabled, null is returned here instead of a session.
         return null;
      }
      catch( ActiveSessionListClosedException alce )
      {
         // this wont happen...
         assert( false ) : "Active system-session list should never be closed.";
         return null;
      }
   }
   
}
