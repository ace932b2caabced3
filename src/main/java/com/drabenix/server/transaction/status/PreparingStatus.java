/*
 * Defines the preparing state of a transaction as a BaseStatus named STATUS_PREPARING; any XA
 * error raised in it is handed to a PreparingExceptionAction.
 */
package com.drabenix.server.transaction.status;

import com.drabenix.server.transaction.exceptions.TLXAException;
import com.drabenix.server.transaction.exceptions.actions.ExceptionAction;
import com.drabenix.server.transaction.exceptions.actions.PreparingExceptionAction;

public class PreparingStatus extends BaseStatus
{
	/**
	 * Status Preparing Constructor 
	 */
   public PreparingStatus()
   {
      // The code 7, the int array and the three false flags go unchanged to BaseStatus, which
      // interprets them.
      super("STATUS_PREPARING",7,new int[]{2,
         								   9,
         								   4,
         								   5,
         								   3
      },false,false,false);
   }

   public ExceptionAction getExceptionAction(TLXAException e)
   {
      return new PreparingExceptionAction(e);
   }
}
