/*
 * Undoes the pending status transition and rethrows the stored TLXAException unchanged, for a
 * single branch or for a whole transaction.
 */
package com.drabenix.server.transaction.exceptions.actions;

import com.drabenix.server.transaction.TLTransaction;
import com.drabenix.server.transaction.TransactionBranch;
import com.drabenix.server.transaction.exceptions.TLXAException;
import com.drabenix.server.transaction.status.CurrentStatus;

import javax.transaction.SystemException;

public class PropogateExceptionAction implements ExceptionAction
{
    /**
     * Starts as the constructor argument and is replaced by each setParentException call.
     */
    private TLXAException m_causalException;
    
    public PropogateExceptionAction(TLXAException tlXAException) {
        m_causalException = tlXAException;
    }
    
    public boolean handleTransactionBranch(CurrentStatus tm,
            TransactionBranch transactionBranch) 
    throws TLXAException, SystemException 
    {
        tm.rollbackTransition();
        SystemException exception = 
            new SystemException(m_causalException.getMessage());
        exception.initCause(m_causalException);
        
        // The TLXAException itself is thrown, so callers see the XA error code rather than a
        // SystemException.
        throw m_causalException;
     }
    
    /**
     * Same as handleTransactionBranch but for a whole transaction; it never returns normally.
     */
    public boolean handleTransaction(CurrentStatus tm,
            TLTransaction transaction) throws TLXAException, SystemException
    {

        tm.rollbackTransition();
        
        throw m_causalException;
    }
    
   /**
    * Overwrites the constructor value, so the most recent parent exception is the one thrown.
    */
   public void setParentException(TLXAException tlXAException) {
       m_causalException = tlXAException;
    }
}
