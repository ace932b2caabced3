/*
 * Resumes the branch on each remaining resource by calling start with the stored Xid and TMRESUME.
 * It uses the loop in IteratingBranchOperation, which keeps going after a TLXAException and
 * rethrows the last one. Each XAException is wrapped in a TLXAException together with the Xid.
 */
package com.drabenix.server.transaction.branchoperations;

import com.drabenix.server.transaction.Resource;
import com.drabenix.server.transaction.exceptions.TLXAException;

import javax.transaction.SystemException;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

public class ResumeBranchOperation extends IteratingBranchOperation
{
   private final Xid m_resourceXid;

   public ResumeBranchOperation(Xid resourceXid)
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
         res.start(m_resourceXid, XAResource.TMRESUME);
      }
      catch (XAException e)
      {
         throw new TLXAException(e, m_resourceXid);
      }
   }
}
