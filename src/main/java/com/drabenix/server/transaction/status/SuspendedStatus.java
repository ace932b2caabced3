/*
 * Defines the suspended state as a NoTransactionStatus named STATUS_SUSPENDED with a two-entry int
 * array.
 */
package com.drabenix.server.transaction.status;

public class SuspendedStatus extends NoTransactionStatus
{
	/**
	 * Status Suspended Constructor
	 */
   public SuspendedStatus()
   {
      super("STATUS_SUSPENDED",new int[]{0,
         5
      });
   }
}
