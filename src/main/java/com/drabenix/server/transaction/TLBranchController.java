package com.drabenix.server.transaction;

import com.drabenix.server.transaction.exceptions.DuplicateResourceManagerException;
import com.drabenix.server.transaction.exceptions.TLXAException;
import com.drabenix.server.transaction.status.BaseStatus;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.transaction.SystemException;
import javax.transaction.xa.XAResource;

/**
 * Controller class for all the branches in a distributed transaction instance
 * <p>
 * All the branches are maintained in a synchronized {@link java.util.Map} keyed by the
 * identifier of the resource manager.
 * </p>
 */
public class TLBranchController implements TransactionBranchList
{
    //----
    // Instance Data Members
    //----
    /**
     * List of transaction branches for this controller.
     */
    private final Map<String, TransactionBranch> m_transactionBranchMap;

    /**
     * Transaction Identifier of the root transaction.
     */
    private final TLXid m_rootXid;

    //----
    // Instance Methods
    //----

    /**
     * Construct a controller for holding branches for the root transaction
     * <code>rootXid</code>.
     *
     * @param rootXid
     * transaction identifer for the root transaction in which this branch is to be created
     */
    public TLBranchController(TLXid rootXid)
    {
        // Single get, put and remove calls are atomic on this wrapper, but walking values() is
        // not, so whoever iterates must keep writers out for the duration.
        m_transactionBranchMap = Collections.synchronizedMap(new HashMap<String, TransactionBranch>());

        // Every branch created by this controller is built against this same root Xid.
        m_rootXid = rootXid;
    }

    /**
     * Returns true if any of the transaction branch was heuristically committed
     *
     * @return true if some branch has heuristically committed. False otherwise
     */
    public boolean anyTransactionBranchesHeuristicallyCommitted()
    {
        // An empty controller reports false.
        boolean anyHeuristicallyCommitted = false;

        synchronized(m_transactionBranchMap)
        {
            Iterator transactionBranchIterator = iterator();

            // Stops at the first heuristically committed branch; later branches are not inspected.
            while(transactionBranchIterator.hasNext() && !anyHeuristicallyCommitted)
            {
                TransactionBranch currentTransactionBranch = (TransactionBranch) transactionBranchIterator.next();

                anyHeuristicallyCommitted =
                    currentTransactionBranch.getStatus() == BaseStatus.STATUS_HEURISTICALLY_COMMITTED;
            }
        }

        return anyHeuristicallyCommitted;
    }

    /**
     * Create a transaction branch in this controller for the resource manager
     * identified by <code>resourceId</code> of the <code>resourceManager</code>
     *
     * @param resourceManager
     * XAResource that represents the resource manager for the branch to be created.
     * Must implement {@link ResourceIdentifiable}
     * @return the newly created transaction branch
     * @throws DuplicateResourceManagerException
     * if a resource manager with a resource id identical to the given <code>resourceId</code> already exists
     * @throws TLXAException
     * if some error occurs during enlisting of resource manager in the new branch
     * @throws SystemException
     * if some unknown operation failure occurs
     */
    public TransactionBranch createAndAddTransactionBranch(XAResource resourceManager)
        throws DuplicateResourceManagerException, TLXAException, SystemException
    {
        // Checked only when assertions are enabled; otherwise a non-identifiable resource fails
        // with ClassCastException at the cast below.
        assert resourceManager instanceof ResourceIdentifiable
            : "should be instance of ResourceIdentifiable";

        // The branch is built before it is stored, so if construction throws, the map is left
        // unchanged.
        TransactionBranch newTransactionBranch = new TLBranch(resourceManager, m_rootXid);

        // put replaces any branch already stored under the same resource id. Duplicate prevention
        // therefore depends on callers checking first, as
        // enlistResourceWithAppropriateTransactionBranch does under the controller lock.
        m_transactionBranchMap.put(((ResourceIdentifiable) resourceManager).getResourceId(), newTransactionBranch);

        return newTransactionBranch;
    }

    /**
     * Discards all the transaction branches in the current branch list.
     *
     * @throws TLXAException
     * if some error occurs in completing an operation under transaction
     * @throws SystemException
     * if some unknown operation failure occurs
     */
    public void discardBranches()
        throws TLXAException, SystemException
    {
        // Walks the live map values, so removing through the iterator also removes the entry from
        // the map.
        synchronized(m_transactionBranchMap)
        {
            Iterator branchIterator = iterator();

            TransactionBranch currentBranch;

            while(branchIterator.hasNext())
            {
                currentBranch = (TransactionBranch) branchIterator.next();

                // The branch is discarded before its entry is removed. If discard throws, that branch
                // and every branch after it stay in the map.
                currentBranch.discard();

                branchIterator.remove();
            }
        }
    }

    /**
     * Enlists the given (<code>resourceManager</code>) resource in a branch that represents that resource manager. If no
     * such branch exists create a new branch.
     * <p>
     * Creation of a new branch is synchronized on this controller.
     * </p>
     *
     * @param resourceManager - XAResource that represents the resource manager that needs to be enlisted.
     * Must implement {@link ResourceIdentifiable}
     * @throws TLXAException
     * if some error occurs during enlisting of resource manager.
     * @throws SystemException
     * if some unknown operation failure occurs
     */
    public void enlistResourceWithAppropriateTransactionBranch(XAResource resourceManager)
        throws TLXAException, SystemException
    {
        // Unlocked lookup as a fast path; most enlistments find an existing branch here.
        TransactionBranch transactionBranch = getTransactionBranchForResource(resourceManager);

        if(transactionBranch == null)
        {
            // Re-checks under the controller lock so that two threads enlisting the same resource
            // id cannot both create a branch.
            synchronized(this)
            {
                TransactionBranch branchfromInsideLock = getTransactionBranchForResource(resourceManager);

                if(branchfromInsideLock == null)
                {
                    try
                    {
                        // A newly created branch enlists its resource while being created, so no
                        // associateResourceWithBranch call follows on this path.
                        transactionBranch = createAndAddTransactionBranch(resourceManager);
                    }
                    catch(DuplicateResourceManagerException duplicateResourceManagerException)
                    {
                        // This method does not declare the duplicate exception, so it is rethrown
                        // as a SystemException with the original kept as its cause.
                        SystemException systemException = new SystemException(duplicateResourceManagerException.getMessage());

                        systemException.initCause(duplicateResourceManagerException);

                        throw(systemException);
                    }
                }
                else
                {
                    // Another thread created the branch between the unlocked check and taking the
                    // lock.
                    transactionBranch = branchfromInsideLock;

                    transactionBranch.associateResourceWithBranch(resourceManager);
                }
            }
        }
        else
        {
            transactionBranch.associateResourceWithBranch(resourceManager);
        }
    }

    //----
    // For internal use
    //----

    /**
     * Given a resource manager finds the appropriate branch that is enlisted for that resource manager.
     *
     * @param xaResource
     * {@link javax.transaction.xa.XAResource} that represents the resource manager for the branch sought.
     * Must implement {@link ResourceIdentifiable}
     * @return {@link TransactionBranch} instance that has been created for the resource manager described by
     * the resource id <code>resourceId</code>
     */
    private TransactionBranch getTransactionBranchForResource(XAResource xaResource)
    {
        assert xaResource instanceof ResourceIdentifiable
            : "should be instance of ResourceIdentifiable";

        // Returns null when no branch is stored under the resource id.
        if (m_transactionBranchMap.containsKey(((ResourceIdentifiable) xaResource).getResourceId()))
        {
            return m_transactionBranchMap.get(((ResourceIdentifiable) xaResource).getResourceId());
        }
        else
        {
            return null;
        }
    }

    /**
     * Given a resource manager finds the appropriate branch that is enlisted for that resource manager.
     *
     * @param xaResource
     * {@link javax.transaction.xa.XAResource} that represents the resource manager for the branch sought.
     * Must implement {@link ResourceIdentifiable}
     * @return {@link TransactionBranch} instance that has been created for the resource manager described by
     * the resource id <code>resourceId</code>
     */
    public TransactionBranch getTransactionBranch(XAResource xaResource)
    {
        assert xaResource instanceof ResourceIdentifiable
            : "should be instance of ResourceIdentifiable";

        // Returns null when no branch exists for the resource id.
        return m_transactionBranchMap.get(((ResourceIdentifiable) xaResource).getResourceId());
    }

    /**
     * Returns an iterator for the collection of branches maintained by this controller.
     *
     * @return an iterator iterating over list of transaction branches for the current controller.
     */
    public Iterator<TransactionBranch> iterator()
    {
        // This is a view over the live map, not a copy. Iterator.remove() deletes the branch from
        // this controller.
        return m_transactionBranchMap.values().iterator();
    }
}
