/*
 * Contract for reacting to an XA failure on one transaction branch, given the holder of the
 * current status; implementations may end by throwing XA, system or heuristic exceptions.
 */
package com.drabenix.server.transaction.exceptions.actions;

import com.drabenix.server.transaction.TransactionBranch;
import com.drabenix.server.transaction.exceptions.TLXAException;
import com.drabenix.server.transaction.status.CurrentStatus;

import javax.transaction.HeuristicCommitException;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.SystemException;

public interface ExceptionAction 
{
    /**
     * RollbackExceptionAction returns true when it rolled the branch back; most other
     * implementations always throw instead of returning.
     */
    public boolean handleTransactionBranch(CurrentStatus tm, 
                TransactionBranch transactionBranch) 
                        throws TLXAException, SystemException, 
                           HeuristicMixedException, HeuristicRollbackException,
                           HeuristicCommitException;

    /**
     * Some implementations store this exception for later use and others ignore it, so it must be
     * called before handleTransactionBranch wherever it is used.
     */
    public void setParentException(TLXAException tlXAException);
}
