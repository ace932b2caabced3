/*
 * Prepares one resource branch under a fixed Xid and records whether the resource voted read-only,
 * which the caller reads afterwards through wasPrepareReadOnly. Prepare runs only when the
 * iterator has no further resources; otherwise a SystemException is thrown before the resource is
 * touched. An XAException from prepare becomes a TLXAException carrying the Xid.
 */
package com.drabenix.server.transaction.branchoperations;

import com.drabenix.server.transaction.Resource;
import com.drabenix.server.transaction.exceptions.TLXAException;

import java.util.Iterator;

import javax.transaction.SystemException;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

public class PrepareBranchOperation implements BranchOperation
{
   private final Xid m_resourceXid;
   /**
    * Starts false and is only ever set to true, so it stays false if prepare fails or returns any
    * vote other than XA_RDONLY.
    */
   private boolean m_prepareReadOnlyB;

   public PrepareBranchOperation(Xid resourceXid)
   {
      m_resourceXid = resourceXid;
      m_prepareReadOnlyB = false;
   }

   /**
    * @see BranchOperation#executeOperation(Resource, Iterator)
    */
   public void executeOperation(Resource resource, Iterator remainingResources)
      throws TLXAException, SystemException
   {
      if (remainingResources.hasNext())
      {
         throw new SystemException(
            "The current transaction can not be prepared because there are still resources associated with this transaction branch.");
      }
      try
      {
         if (resource.prepare(m_resourceXid) == XAResource.XA_RDONLY)
         {
            m_prepareReadOnlyB = true;
         }
      }
      catch (XAException e)
      {
         throw new TLXAException(e, m_resourceXid);
      }
   }
   /**
    * Determines if the prepared resource needs to be commited
    * @return true if the resource commit is not required, false otherwise
    */
   public boolean wasPrepareReadOnly()
   {
      return m_prepareReadOnlyB;
   }

}
