package com.drabenix.server.transaction;

import com.drabenix.server.transaction.exceptions.IllegalTransitionException;
import com.drabenix.server.transaction.exceptions.TLXAException;
import com.drabenix.server.transaction.status.BaseStatus;

import javax.transaction.HeuristicCommitException;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.SystemException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * Transaction branch is a class that defines all definable operations
 * in JTA standard. Even though the standard does not
 * define failover capability we do have it and there is failover support.
 * Only one thread at a time can work with a branch  (as defined by XA specs)
 */
public interface TransactionBranch {

    /**
     * When the returned Xid is a TLXid, equals and hashCode look only at the global id, so Xids of
     * sibling branches compare equal. Compare getBranchQualifier to tell branches apart.
     */
    public Xid getXid(); //This is the branchId
    
    /**
     * Should be called prior to accessing any Resourcemanager in the current branch.
     * Client of this method must have invoked transaction.getBranchList().enlistResourceWithTransaction(xaResource)
     * before invoking this method. super.enlistResource promises that.
     *
     * @param resource XAResource This will be extracted from the MetaObject
     * @throws TLXAException
     * @throws SystemException
     */
    void associateResourceWithBranch(XAResource resource) throws TLXAException , SystemException;

    /**
     * Declares the same XA and system exceptions as associateResourceWithBranch, so a caller that
     * checks first must handle those failures too.
     */
    boolean canAssociatedWith(XAResource resource)
            throws TLXAException , SystemException;

    /**
     * One phase commits the transaction branch.
     *
     * NOTE: Due to the spec this can only be used for a transaction that was either started WITHOUT
     * associating any resource or has a SINGLE resource associated. If multiple resoruces are associated
     * this method must not be called since transaction would be in illegal state.
     *
     * @throws TLXAException
     * @throws SystemException
     */
    void commit() throws TLXAException , SystemException;

    /**
     * Discards any active (associated) resources of the curent branch.
     *
     * @throws com.drabenix.server.transaction.exceptions.TLXAException if XA Resourcemanager throws one (in End)
     */
    void discard() throws TLXAException , SystemException;

    /**
     * Un-associates the resource from transaction branch. If there are not more active resources the branch is in
     * suspend state.
     * This method is only called from within TransactionBranchLis.enlistResourceWithAppropriateTransactionBranch
     *
     * @param resource XAResource
     * @throws TLXAException if XA RM throw one
     */
    void dissassociateResourceWithBranch(XAResource resource)
            throws TLXAException , SystemException;

    /**
     * This will be called to setResourceManagerToFail that the transaction branch has failed. This may result that
     * the transaction operation may be repeated (since a new instance of resource may be guaranteed from resoruce
     * manager.
     *
     * @param xaResource XAResoruce to associate after failover.
     * @throws SystemException
     * @throws TLXAException
     */
    void fail(XAResource xaResource) throws TLXAException , SystemException;

    /**
     * Called on recovery whenever the inDoubt has already called heuristicallyCommit , heuristicallyRollback,
     * commit or rollback.
     *
     * @throws SystemException
     * @throws TLXAException
     */
    void forget()
            throws SystemException , TLXAException;

    /**
     * Status is a BaseStatus rather than a javax.transaction.Status int code.
     * heuristicallyCompleteBranch takes the same type.
     */
    BaseStatus getStatus();

    /**
     * Places the branch in Heuristically complete state.
     *
     * @param status BaseStatus
     * @throws SystemException
     */
    void heuristicallyCompleteBranch(BaseStatus status) throws SystemException;

    /**
     * Unlike canAssociatedWith, this check declares no checked exceptions.
     */
    boolean isAssociatedWith(XAResource resource);

    /**
     * markBranchRollbackOnly may throw IllegalTransitionException, so this flag cannot always be
     * set from every state of the branch.
     */
    boolean isBranchRollbackOnly();

    /**
     * Marks the branch as rollback only. This is thrown by commit if commit not possible and later RolledBack.
     *
     * @throws IllegalTransitionException if the branch cannot be marked rollback only
     */
    void markBranchRollbackOnly()
            throws IllegalTransitionException;

    /**
     * Prepares all associated resources.
     *
     * @throws TLXAException
     * @throws SystemException
     * @throws HeuristicRollbackException
     * @throws HeuristicCommitException
     * @throws HeuristicMixedException
     */
    void prepare() throws TLXAException , SystemException, HeuristicRollbackException
            , HeuristicCommitException , HeuristicMixedException;

    /**
     * Resume all suspended resources in the branch.
     * This method should not be used by client since it will not associate
     * The resource with branch (in case of failover context would be lost). This method should
     * be used by transaction manager only.
     *
     * @throws TLXAException
     * @throws SystemException
     */
    void resume () throws TLXAException , SystemException;

    /**
     * Acts on the one given resource, while resume() acts on all suspended resources of the
     * branch. Calls must come from one thread at a time, as for every branch method.
     */
    void resume (XAResource failedResource)
            throws TLXAException , SystemException;

    /**
     * Rollsback the transaction branch. This is called also if prepare fails.
     *
     * @throws SystemException
     * @throws TLXAException , this may have happened to a failed resource in the branch, we're OK with that.
     * @throws HeuristicRollbackException
     * @throws HeuristicCommitException
     * @throws HeuristicMixedException
     */
    boolean rollback() throws TLXAException , SystemException, HeuristicRollbackException
            , HeuristicCommitException , HeuristicMixedException;

    /**
     * Suspends all associated resources. Called directly on every new resource enlistmentn.
     * The client must not call this method.
     *
     * @throws TLXAException
     * @throws SystemException
     */
    void suspend() throws TLXAException , SystemException;

    /**
     * Suspends only the given resource, while suspend() covers all resources associated with the
     * branch.
     */
    void suspend(XAResource resourceToSuspend)
            throws TLXAException , SystemException;

}
