/*
 * Suspends the branch on each remaining resource by calling end with the stored Xid and TMSUSPEND.
 * It uses the loop in IteratingBranchOperation, which keeps going after a TLXAException and
 * rethrows the last one. It mirrors ResumeBranchOperation, which calls start with TMRESUME.
 */
package com.drabenix.server.transaction.branchoperations;

import com.drabenix.server.transaction.Resource;
import com.drabenix.server.transaction.exceptions.TLXAException;

import javax.transaction.SystemException;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

public class SuspendBranchOperation extends IteratingBranchOperation
{
   private final Xid m_resourceXid;

   public SuspendBranchOperation(Xid resourceXid)
   {
      m_resourceXid = resourceXid;
   }

   /**
    * @see IteratingBranchOperation#executeResource(Resource)
    */
   protected void executeResource(Resource res)
      throws TLXAException, SystemException
   {
      try
      {
         res.end(m_resourceXid, XAResource.TMSUSPEND);
      }
      catch (XAException e)
      {
         throw new TLXAException(e, m_resourceXid);
      }
   }

}
