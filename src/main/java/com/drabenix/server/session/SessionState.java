package com.drabenix.server.session;

import com.drabenix.error.server.UserException;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.user.User;

/**
 * Defines all state actions that the session object
 * may take as a the result of an external interface
 * request.
 *
 *
 */
public interface SessionState
{

   
   /**
    * Returns the type of state instance.
    *
    * @see     com.drabenix.server.session.SessionStateType
    * @return  Any one of the types defined by the state type
    *                class.
    */
   public SessionStateType getSessionStateType();
   
   
   /**
    * Returns the active session list instance.
    * 
    * @return The ActiveSessionList that corresponds to the State
    *            of this user session.
    */
   public ActiveSessionList getActiveSessionList();
   

   /**
    * Returns the user instance for this session state.
    *
    * @return  The User object.
    */
   public User getUser();


   /**
    * Returns true if the current user has a default database.
    */
   public boolean hasDefaultDatabase();


   /**
    * Returns the current user's default database.
    *
    * @exception       UserException
    */
   public InternalEntryId getDefaultDatabase() throws UserException;

   
   /**
    * Returns true if this Session is in a system state, otherwise
    * false.
    */
   public boolean isInSystemMode();

   /**
    * Configures this sessions state's ActiveSession list
    * instance to the system mode list which prevents the
    * resources+sessions, tied to a system mod, from
    * participating in a normal timeout list.
    */
   public void enterSystemMode();

   /**
    * Configures this sessions state's ActiveSession list
    * instance to the normal user mode list which allows
    * the resources+sessions to participate in a normal
    * timeout list.
    */
   public void returnToUserMode();
   
   /**
    * Configures this sessions state's ActiveSession list
    * instance to the replication mode list which prevents the
    * resources+sessions, tied to a replication mode, from
    * participating in a normal timeout list and properly handles
    * session based transactions.
    */ 
   public void enterReplicationMode();

   /**
    * Configures this sessions state's ActiveSession list
    * instance ito the normal user mode list which allows
    * the resources+sessions to participate in a normal
    * timeout list.  This also checkins the sessions resources
    * used for replication mode processing.
    */
   public void exitReplicationMode();

   /**
    * Returns true if this Session is in a replication mode (aka
    * the replication user session state).
    * 
    */
   public boolean isInReplicationMode();
   
      /**
       * SessionFactory reads this to choose the admin state and to let admins bypass the
       * allow-new-sessions check. It is read on the state passed in, before the session switches
       * to any state.
       */
      public boolean isAdmin();
}
