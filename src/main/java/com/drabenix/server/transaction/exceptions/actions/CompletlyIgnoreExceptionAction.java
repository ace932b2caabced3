/*
 * An ExceptionAction that does nothing: it calls nothing on the status or the branch, returns
 * false and discards any parent exception.
 */
package com.drabenix.server.transaction.exceptions.actions;

import com.drabenix.server.transaction.TransactionBranch;
import com.drabenix.server.transaction.exceptions.TLXAException;
import com.drabenix.server.transaction.status.CurrentStatus;

import javax.transaction.SystemException;

public class CompletlyIgnoreExceptionAction implements ExceptionAction
{
    public boolean handleTransactionBranch(CurrentStatus transactionManager,
            TransactionBranch transactionBranch)
            throws TLXAException, SystemException 
    {
        // Unlike the other actions, it skips rollbackTransition, so the current status is left as
        // it was.
        return false;
    }

    public void setParentException(TLXAException tlXAException) {
    }
}
