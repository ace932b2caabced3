/*
 * Declares one action run on a transaction branch resource, given that resource and an iterator
 * over the resources still left to handle.
 */
package com.drabenix.server.transaction.branchoperations;

import com.drabenix.server.transaction.Resource;
import com.drabenix.server.transaction.exceptions.TLXAException;

import java.util.Iterator;

import javax.transaction.SystemException;

public interface BranchOperation
{
   public void executeOperation(Resource resource, Iterator remainingResources)
      throws TLXAException, SystemException;
}
