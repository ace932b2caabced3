/*
 * Defines the unknown transaction state: it gives BaseStatus an empty int array, and any XA error
 * raised in it is propagated unchanged.
 */
package com.drabenix.server.transaction.status;

import com.drabenix.server.transaction.exceptions.TLXAException;
import com.drabenix.server.transaction.exceptions.actions.ExceptionAction;
import com.drabenix.server.transaction.exceptions.actions.PropogateExceptionAction;

public class UnknownStatus extends BaseStatus
{

	/**
	 * Status Unknown Constructor
	 */
   public UnknownStatus()
   {
      super("STATUS_UNKNOWN",5,new int[0],false,false,false);
   }

   public ExceptionAction getExceptionAction(TLXAException e)
   {
      return new PropogateExceptionAction(e);
   }
}
