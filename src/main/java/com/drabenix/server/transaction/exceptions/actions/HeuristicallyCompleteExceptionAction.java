/*
 * Handles a failure by undoing the pending status transition, marking the branch as heuristically
 * completed with a status fixed at construction, and rethrowing the parent exception.
 */
package com.drabenix.server.transaction.exceptions.actions;

import com.drabenix.server.transaction.TransactionBranch;
import com.drabenix.server.transaction.exceptions.TLXAException;
import com.drabenix.server.transaction.status.CurrentStatus;
import com.drabenix.server.transaction.status.HeuristicStatus;

import javax.transaction.SystemException;

public class HeuristicallyCompleteExceptionAction implements ExceptionAction
{
    /**
     * Set only through setParentException; if that was never called, the throw at the end becomes
     * a NullPointerException.
     */
    private TLXAException m_tlxaException;
    private final HeuristicStatus m_heuristicStatus;
    
    public HeuristicallyCompleteExceptionAction(
                                        HeuristicStatus heuristicStatus)
    {
        m_heuristicStatus = heuristicStatus;
                
    }

    public boolean handleTransactionBranch(CurrentStatus currentStatus,
            TransactionBranch transactionBranch) 
            throws TLXAException, SystemException
    {

        // The transition is undone first, so the branch is marked heuristic against the restored
        // status.
        currentStatus.rollbackTransition();
        transactionBranch.heuristicallyCompleteBranch(m_heuristicStatus);

        // The method never returns normally; the boolean result is never produced.
        throw m_tlxaException;
    }

    public void setParentException(TLXAException tlxaException) {
        m_tlxaException = tlxaException;
    }
}
