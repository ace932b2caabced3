/*
 * Handles a failure by undoing the pending status transition and then rolling the branch back if
 * the restored status allows it. It returns true when it rolled back and false when the status was
 * already rolled back. Any other status raises an IllegalStateSystemException that names the
 * status and the XA error code.
 */
package com.drabenix.server.transaction.exceptions.actions;

import com.drabenix.server.transaction.TLTransaction;
import com.drabenix.server.transaction.TransactionBranch;
import com.drabenix.server.transaction.exceptions.IllegalStateSystemException;
import com.drabenix.server.transaction.exceptions.TLXAException;
import com.drabenix.server.transaction.status.BaseStatus;
import com.drabenix.server.transaction.status.CurrentStatus;

import javax.transaction.HeuristicCommitException;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;

public class RollbackExceptionAction 
    implements ExceptionAction
{
    /**
     * Used only for its error code, which appears in the IllegalStateSystemException message.
     */
    private final TLXAException m_tlXAException;
    
    public RollbackExceptionAction(TLXAException tlXAException) 
    {
        m_tlXAException = tlXAException;
    }
    
    public boolean handleTransactionBranch(CurrentStatus tm, 
            TransactionBranch transactionBranch) 
    throws TLXAException, SystemException, HeuristicMixedException, 
        HeuristicRollbackException, HeuristicCommitException 
    {
        // Must come first: the checks below read the status as left by this call.
        tm.rollbackTransition();
        
        boolean wasRolledback;
        BaseStatus status_current = tm.getCurrentStatus();
        
        // For example, a status that is not yet rolled back and whose
        // canTransition(STATUS_ROLLEDBACK) is true causes branch.rollback() and a true result.
        if (status_current.getStatusCode() != Status.STATUS_ROLLEDBACK
          && status_current.canTransition(BaseStatus.STATUS_ROLLEDBACK)) {
            transactionBranch.rollback();
            wasRolledback = true;
        }
        else if(status_current.getStatusCode() == Status.STATUS_ROLLEDBACK) {
            wasRolledback = false;
        }
        else {
            // The status is neither rolled back nor able to become so; the error code is shown by
            // name, or as UNKNOWN if unmapped.
            throw new IllegalStateSystemException(status_current,
                                                m_tlXAException.errorCode);
        }
        
        return wasRolledback;
    }

    /**
     * Whole-transaction handling does nothing and reports no rollback, not even undoing the status
     * transition.
     */
    public boolean handleTransaction(CurrentStatus tm,
            TLTransaction transaction) throws TLXAException, SystemException
    {
        return false;
    }
    
    /**
     * The argument is ignored; the exception from the constructor is the one used.
     */
    public void setParentException(TLXAException tlXAException) {
    }
}
