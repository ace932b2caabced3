package com.drabenix.server.transaction;

import com.drabenix.server.transaction.exceptions.DuplicateResourceManagerException;
import com.drabenix.server.transaction.exceptions.TLXAException;

import java.util.Iterator;

import javax.transaction.SystemException;
import javax.transaction.xa.XAResource;

/**
 * Collection of Transaction Branches. Supports the following operations:
 * a)Enlisting of a resource
 * b)Delisting.
 * Used by TLTransaction to give control of multiple branches to transaction management.
 * During a branch suspend the super class will delegate this to the list which requests
 * the list to perform suspend operations on the respective resoruce. 
 */
public interface TransactionBranchList {

    /**
     * Answers for the whole list. A single heuristically committed branch is enough to return
     * true.
     */
    boolean anyTransactionBranchesHeuristicallyCommitted();
    /**
     * Can fail with DuplicateResourceManagerException as well as XA and system exceptions, so
     * callers cannot assume every resource gets a new branch.
     */
    TransactionBranch createAndAddTransactionBranch(XAResource xaResource)
            throws DuplicateResourceManagerException , TLXAException, SystemException;

    /**
     * This will be called to release all associated resources and discard them.
     * @throws TLXAException all exceptions in TLXA world go there , method should think
     * what to return to cleint who called discard (in some wrapping construct)
     */
    void discardBranches()
            throws TLXAException , SystemException;

    /**
     * Enlists the resource with one of the branches
     * @param resource XAResource
     * @throws TLXAException
     * @throws SystemException
     */
    void enlistResourceWithAppropriateTransactionBranch(XAResource resource) throws TLXAException , SystemException;
    /**
     * Unlike the enlisting methods, this lookup declares no checked exceptions.
     */
    TransactionBranch getTransactionBranch(XAResource resource);

    /**
     * Simple iterator of a branch list. This can be used to find out all XAResources
     * participating in the transaction and clear them respectively when session goes out of scope.
     * @return Iterator
     */
    Iterator iterator();
}
