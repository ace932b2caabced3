package com.drabenix.server.session;

/**
 * A simple implementation of a state and state transition handler.
 *
 *
 */
class TransactionalSessionStateHandler
{
/**
=============================================================
Class constants
=============================================================
*/
   /**
    * Denotes the normal state of transactional boundary support
    * for the session object.
    */
   public static final int NORMAL  = 1;
   /**
    * Denotes the normal state of a supended canned transaction
    * for a supported session object during which it will be
    * supended until the operation has completed.
    */
   public static final int SUPPEND = 2;
   /**
    * Denotes the normal state of a session object, for which
    * a transaction is expected to exit, for which the context
    * of a session object can be restored.
    */
   public static final int RESTORE = 4;

/**
=============================================================
instance fields
=============================================================
*/
   private int m_state = NORMAL;

/**
=============================================================
CONSTRUCTOR(S)
=============================================================
*/
   TransactionalSessionStateHandler()
   {}

/**
=============================================================
package PROPERTIES
=============================================================
*/
   /**
    * Returns true if the state of this handler indicates
    * that the session object is available for full
    * transactional processing.
    */
   boolean isNormal()
   {
      // Only NORMAL counts; SUPPEND and RESTORE both report false.
      return m_state == NORMAL;
   }
   
/**
=============================================================
package METHODS
=============================================================
*/
   /**
    * <pre>
 Advances the state of this state handler in order to
 achieve the next state in the transition.
 The state transition is listed below.
  
 1.)  NORMAL -> SUPPEND
 2.)  SUPPEND -> RESTORE
 3.)  RESTORE -> NORMAL
 4.)  NORMAL -> SUPPEND
 5.)  CONTINUE with rule #2

    * </pre>
    * 
    * @see #NORMAL
    * @see #RESTORE
    * @see #SUPPEND
    */
   int transition()
   {
     // Three-step cycle NORMAL -> SUPPEND -> RESTORE -> NORMAL. From NORMAL, two calls reach
     // RESTORE and a third returns to NORMAL. The method returns the new state.
     switch (m_state)
     {
       case NORMAL:
         m_state = SUPPEND;
         break;
       case SUPPEND:
         m_state = RESTORE;
         break;
       case RESTORE:
         m_state = NORMAL;
         break;
     }
    
     return m_state;
   }

   /**
    * Sets the state of the handler to <code>NORMAL</code>.
    */
   void reset()
   {
      // Returns to NORMAL from any state, skipping the RESTORE step.
      m_state = NORMAL;
   }
   
}
