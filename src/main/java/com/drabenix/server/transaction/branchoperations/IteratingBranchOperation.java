/*
 * Base for operations that call executeResource on each element the remainingResources iterator
 * still yields. A TLXAException from one element does not stop the loop, but a SystemException is
 * not caught and ends it at once. An empty iterator does nothing.
 */
package com.drabenix.server.transaction.branchoperations;

import com.drabenix.server.transaction.Resource;
import com.drabenix.server.transaction.exceptions.TLXAException;

import java.util.Iterator;

import javax.transaction.SystemException;

public abstract class IteratingBranchOperation implements BranchOperation
{
   public void executeOperation(Resource resource, Iterator remainingResources)
      throws TLXAException, SystemException
   {
      TLXAException saved = null;
      while (remainingResources.hasNext())
      {
         try
         {
            executeResource((Resource)(remainingResources.next()));
         }
         catch (TLXAException e)
         {
            // Later failures overwrite earlier ones: if the second and third of three elements
            // fail, the third's exception is the one thrown.
            saved = e;
         }
      }
      if (saved != null)
      {
         throw saved;
      }
   }

   protected abstract void executeResource(Resource res)
      throws TLXAException, SystemException;


}
