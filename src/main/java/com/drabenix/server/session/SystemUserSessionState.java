package com.drabenix.server.session;

import com.drabenix.server.user.User;

/**
 * Defines the session state option that indicates that this is a
 * very specific session state that has additional information tied
 * to a user that is considered part of the system.  This class
 * is used for determining which timeout list this session gets
 * placed in.
 *
 */
public class SystemUserSessionState extends AbstractSessionState
{

/**
=============================================================
CONSTRUCTOR(S)
=============================================================
*/
   protected SystemUserSessionState()
   {
      // Runs as User.DEFAULT_USER rather than a logged-in user.
      super( User.DEFAULT_USER );
   }


/**
=============================================================
OVERRIDES...
=============================================================
*/
   public SessionStateType getSessionStateType()
   { 
      return SessionStateType.SYSTEM_USER; 
   }

   public ActiveSessionList getActiveSessionList()
   {
       // The monitor scans only the admin and user lists, so sessions on this list never time out
       // when idle.
       return ActiveSystemSessionList.getSystemListInstance();
   }
   
   public boolean isInSystemMode()
   {
      // This state is always in system mode.
      return true;
   }

}
