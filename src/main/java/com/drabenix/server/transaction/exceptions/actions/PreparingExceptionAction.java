/*
 * Reacts to a failure by undoing the pending status transition and rethrowing the XA exception
 * given at construction, whether called for one branch or for a whole transaction.
 */
package com.drabenix.server.transaction.exceptions.actions;

import com.drabenix.server.transaction.TLTransaction;
import com.drabenix.server.transaction.TransactionBranch;
import com.drabenix.server.transaction.exceptions.TLXAException;
import com.drabenix.server.transaction.status.CurrentStatus;

import javax.transaction.HeuristicCommitException;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.SystemException;

public class PreparingExceptionAction 
    implements ExceptionAction 
{
    /**
     * Fixed at construction; setParentException does not replace it.
     */
    private final TLXAException m_tlXAException;
    
    public PreparingExceptionAction(TLXAException tlXAException) {
        m_tlXAException = tlXAException;
    }

    /**
     * The branch is not touched; only the status transition is undone before the stored exception
     * is thrown.
     */
    public boolean handleTransactionBranch(CurrentStatus tm,
            TransactionBranch transactionBranch) 
            throws TLXAException, SystemException, HeuristicMixedException,
                   HeuristicRollbackException, HeuristicCommitException
    {

        tm.rollbackTransition();

        throw m_tlXAException;
    }

    /**
     * Behaves the same as handleTransactionBranch but takes a whole transaction, which it also
     * leaves untouched.
     */
    public boolean handleTransaction(CurrentStatus tm,
            TLTransaction transaction) throws TLXAException, SystemException 
    {

        tm.rollbackTransition();
        
        throw m_tlXAException;
    }

    /**
     * The argument is ignored, so the exception thrown is always the one passed to the
     * constructor.
     */
    public void setParentException(TLXAException tlXAException) {
    }

}
