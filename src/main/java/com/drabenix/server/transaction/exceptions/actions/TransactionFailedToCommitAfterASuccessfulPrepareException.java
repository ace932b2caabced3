/*
 * Undoes the pending status transition and throws a SystemException saying that a branch in, or
 * moving to, a given status threw unexpectedly, with the parent XA exception as its cause.
 */
package com.drabenix.server.transaction.exceptions.actions;

import com.drabenix.server.transaction.TransactionBranch;
import com.drabenix.server.transaction.exceptions.TLXAException;
import com.drabenix.server.transaction.status.BaseStatus;
import com.drabenix.server.transaction.status.CurrentStatus;

import javax.transaction.SystemException;

public class TransactionFailedToCommitAfterASuccessfulPrepareException 
            implements ExceptionAction
{
    /**
     * The status named in the message, fixed at construction.
     */
    private final BaseStatus m_switchingStatus;
    /**
     * Null until setParentException is called; each call replaces it.
     */
    private TLXAException m_causealException;
    
    public  TransactionFailedToCommitAfterASuccessfulPrepareException
        (BaseStatus switchingStatus)
    {
        m_switchingStatus = switchingStatus;
        m_causealException = null;
    }
    
    public boolean handleTransactionBranch(CurrentStatus status, 
            TransactionBranch branch) 
                    throws TLXAException, SystemException 
    {
        // The transition is undone before the SystemException is built and thrown, so the caller
        // sees the restored status.
        status.rollbackTransition();
        final SystemException e =
            new SystemException(       "The transaction branch that is in "
                              + "or transitioning to the state " 
                              + "[" + m_switchingStatus + "] has thrown"
                              + " an unexpected exception.");
        // initCause accepts null, so if setParentException was never called the thrown exception
        // simply has no cause.
        e.initCause(m_causealException);      
        throw e;
    }

    public void setParentException(TLXAException tlXAException) {
        m_causealException = tlXAException;
    }
}
