/*
 * Commits one resource branch using the Xid and one-phase flag fixed at construction, and turns
 * any XAException into a TLXAException that carries the same Xid. Unlike the prepare and rollback
 * operations, it does not check remainingResources before committing.
 */
package com.drabenix.server.transaction.branchoperations;

import com.drabenix.server.transaction.Resource;
import com.drabenix.server.transaction.exceptions.TLXAException;

import java.util.Iterator;

import javax.transaction.SystemException;
import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

public class CommitBranchOperation implements BranchOperation
{
   private final Xid m_resourceXid;
   /**
    * Passed to resource.commit unchanged; true asks for a one-phase commit.
    */
   private final boolean m_isOnePhase;
   public CommitBranchOperation(Xid resourceXid, boolean isOnePhase)
   {
      m_resourceXid = resourceXid;
      m_isOnePhase = isOnePhase;

   }

   /**
    * @see BranchOperation#executeOperation(Resource, Iterator)
    */
   public void executeOperation(Resource resource, Iterator remainingResources)
      throws TLXAException, SystemException
   {
      try
      {
         resource.commit(m_resourceXid, m_isOnePhase);
      }
      catch (XAException e)
      {
         throw new TLXAException(e, m_resourceXid);
      }
   }
}
