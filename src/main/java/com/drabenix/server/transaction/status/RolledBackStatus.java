/*
 * Defines the rolled-back state of a transaction. An XA error raised in this state is mapped by
 * its error code either to a heuristic-completion action carrying the matching heuristic status,
 * or to plain propagation.
 */
package com.drabenix.server.transaction.status;

import com.drabenix.server.transaction.exceptions.TLXAException;
import com.drabenix.server.transaction.exceptions.actions.ExceptionAction;
import com.drabenix.server.transaction.exceptions.actions.HeuristicallyCompleteExceptionAction;
import com.drabenix.server.transaction.exceptions.actions.PropogateExceptionAction;

public class RolledBackStatus extends BaseStatus
{
	/**
	 * Status RolledBack Constructor
	 */
   public RolledBackStatus()
   {
      super("STATUS_ROLLEDBACK",4,new int[]{4,
                                            6,
                                            5
      },false,false,false);
   }
   
   public ExceptionAction getExceptionAction(TLXAException e)
   {
      ExceptionAction action;
      // Example: error code 3 yields a HeuristicallyCompleteExceptionAction holding
      // STATUS_HEURISTICALLY_COMMITTED, and code 6 yields one holding
      // STATUS_HEURISTICALLY_ROLLEDBACK.
      switch (e.getErrorCode())
      {
         case 8:
         case 5:
            action = new HeuristicallyCompleteExceptionAction(BaseStatus.STATUS_HEURISTICALLY_MIXED);
            break;
         case 7:
         case 3:
            action = new HeuristicallyCompleteExceptionAction(BaseStatus.STATUS_HEURISTICALLY_COMMITTED);
            break;
         case 6:
            action = new HeuristicallyCompleteExceptionAction(BaseStatus.STATUS_HEURISTICALLY_ROLLEDBACK);
            break;
         // Any code not listed above, such as 4, wraps the original exception so it is passed on
         // unchanged.
         default:
            action = new PropogateExceptionAction(e);
            break;
      }
      return action;
   }
}
