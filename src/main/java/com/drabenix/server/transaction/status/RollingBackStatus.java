/*
 * Defines the rolling-back state of a transaction; unlike the rolled-back state, any XA error
 * raised here is propagated as is, with no mapping by error code.
 */
package com.drabenix.server.transaction.status;

import com.drabenix.server.transaction.exceptions.TLXAException;
import com.drabenix.server.transaction.exceptions.actions.ExceptionAction;
import com.drabenix.server.transaction.exceptions.actions.PropogateExceptionAction;

public class RollingBackStatus extends BaseStatus
{
	/**
	 * Status RollingBack Constructor
	 */
   public RollingBackStatus()
   {
      super("STATUS_ROLLING_BACK",9,new int[]{4,
         									  3,
         									  5
      },false,false,false);
   }

   public ExceptionAction getExceptionAction(TLXAException e)
   {
      return new PropogateExceptionAction(e);
   }
}
