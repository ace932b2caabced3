/*
 * Rolls back one resource branch under the Xid given at construction, and wraps an XAException in
 * a TLXAException that carries that Xid.
 */
package com.drabenix.server.transaction.branchoperations;

import com.drabenix.server.transaction.Resource;
import com.drabenix.server.transaction.exceptions.TLXAException;

import java.util.Iterator;

import javax.transaction.SystemException;
import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

public class RollbackBranchOperation implements BranchOperation
{
   private final Xid m_resourceXid;

   public RollbackBranchOperation(Xid resourceXid)
   {
      m_resourceXid = resourceXid;
   }

   /**
    * @see BranchOperation#executeOperation(Resource, Iterator)
    */
   public void executeOperation(Resource resource, Iterator remainingResources)
      throws TLXAException, SystemException
   {
      // Rollback is refused with a SystemException while the iterator still yields resources, so
      // in that case rollback is never called on the resource.
      if (remainingResources.hasNext())
      {
         throw new SystemException(
            "The transaction can not be rolled back because there are still resources associated with this transaction.");
      }
      try
      {
         resource.rollback(m_resourceXid);
      }
      catch (XAException e)
      {
         throw new TLXAException(e, m_resourceXid);
      }
   }
}
