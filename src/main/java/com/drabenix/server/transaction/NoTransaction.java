/*
 * Stands in for a transaction when the current user has none: getStatus reports
 * STATUS_NO_TRANSACTION, while commit, rollback, setRollbackOnly, enlistResource, delistResource
 * and registerSynchronization each throw SystemException. The class keeps no state; each error
 * message looks up the current session through RequestStateManager only when it is built, so any
 * instance behaves the same.
 */
package com.drabenix.server.transaction;

import com.drabenix.server.common.RequestStateManager;
import com.drabenix.server.session.Session;

import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.xa.XAResource;

/**
 * Represents a "null" transaction returned to users who have no transaction.
 * When a user has a null transaction they are not able to enlist a resource
 * and commit/rollback
 * 
 */
public class NoTransaction implements Transaction {

    /**
     * Nothing to set up, since the class has no fields.
     */
    public NoTransaction() {
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.transaction.Transaction#commit()
     */
    public void commit() throws
            SystemException {
        // The session is fetched while the message is built, so the text names whichever session
        // is current at the time of the call; its string form comes from the session's toString.
        throw new SystemException(
                "The current user does not have a transaction associated with their session ["
                        + getSession()
                        + "], " + "so the transaction can not be committed. ");
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.transaction.Transaction#delistResource(javax.transaction.xa.XAResource,
     *      int)
     */
    public boolean delistResource(XAResource resource, int flag) throws
            IllegalStateException, SystemException {
        // Throws whatever flag is passed; the resource is joined into the message by string
        // conversion, so a null resource prints as "null" instead of failing.
        throw new SystemException(
                "The current user does not have a transaction associated with their session ["
                        + getSession()
                        + "], so the resource ["
                        + resource
                        + " can not be delisted.");
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.transaction.Transaction#enlistResource(javax.transaction.xa.XAResource)
     */
    public boolean enlistResource(XAResource resource) throws
            RollbackException, IllegalStateException, SystemException {
        // No resource can ever join this transaction; of the declared exceptions only
        // SystemException is thrown here.
        throw new SystemException(
                "The current user does not have a transaction associated with their session ["
                        + getSession()
                        + "], so the resource ["
                        + resource + " can not be enlisted.");
    }

    /**
     * Retrieves the current session from the request state manager
     * 
     * @return the current session
     */
    private static Session getSession() {
        // Static so each throwing method can call it while building its message; if it returns
        // null, the concatenation prints "null".
        return RequestStateManager.getUserSession();
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.transaction.Transaction#getStatus()
     */
    public int getStatus() throws
            SystemException {
        // Status for a nonTransaction.
        return Status.STATUS_NO_TRANSACTION;
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.transaction.Transaction#registerSynchronization(javax.transaction.Synchronization)
     */
    public void registerSynchronization(
            Synchronization synchronization) throws
            RollbackException, IllegalStateException, SystemException {
        // The synchronization is never registered, so its beforeCompletion and afterCompletion
        // callbacks will not run through this object.
        throw new SystemException(
                "The current user does not have a transaction associated with their session ["
                        + getSession()
                        + "], so the synchronization can be "
                        + "registered with this transaction ");
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.transaction.Transaction#rollback()
     */
    public void rollback() throws IllegalStateException, SystemException {
        // A caller that wants to avoid this exception can first check getStatus for
        // STATUS_NO_TRANSACTION.
        throw new SystemException(
                "The current user does not have a transaction associated with their session ["
                        + getSession()
                        + "], "
                        + "so the transaction can not be rolled back ");
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.transaction.Transaction#setRollbackOnly()
     */
    public void setRollbackOnly() throws IllegalStateException,
            SystemException {
        // Marking fails as well, so there is no rollback-only state to set on a missing
        // transaction.
        throw new SystemException(
                "The current user does not have a transaction associated with their session ["
                        + getSession()
                        + "], so the transaction can not be marked as rollback only. ");
    }

}
