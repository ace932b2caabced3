/*
 * Maps the XAResource calls of a transaction manager onto the TLX transaction that
 * TLXResourceManager holds for each Xid. start creates or fetches that transaction, end with
 * TMFAIL marks it for rollback, and prepare, commit and rollback delegate to it. Any
 * SystemException from those calls is rethrown as an XAER_RMFAIL XAException carrying the Xid.
 */
package com.drabenix.server.transaction.tlx;

import com.drabenix.server.transaction.exceptions.TLXAException;
import com.drabenix.server.transaction.status.BaseStatus;

import javax.transaction.SystemException;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

public class TLXXAResource implements XAResource {

    public void commit(Xid xid, boolean b) throws XAException {
        try {
            TLXResourceManager.getInstance().getTLXTransaction(xid).commit();
        } catch (SystemException e) {
            throwResourceManagerError(e, xid);
        }
    }

    public void end(Xid xid, int mode) throws XAException {
        if (mode == TMFAIL) {
            TLXResourceManager.getInstance().getTLXTransaction(xid).setCurrentStatus(BaseStatus.STATUS_MARKED_ROLLBACK);
        }
    }

    public void forget(Xid xid) throws XAException {
    }

    public int getTransactionTimeout() throws XAException {
        // Looks up the transaction without an Xid; if none is found, XAER_RMFAIL is thrown with a
        // null Xid.
        TLXTransaction tx = TLXResourceManager.getInstance().getTLXTransaction();
        if (tx != null) {
            return tx.getTransactionTimeOut();
        } else {
            throw new TLXAException(XAException.XAER_RMFAIL, null);
        }
    }

    /**
     * Every TLXXAResource counts as the same resource manager; null gives false.
     */
    public boolean isSameRM(XAResource otherXaResouce) throws XAException {
        return (otherXaResouce != null) && (otherXaResouce instanceof TLXXAResource);
    }

    public int prepare(Xid xid) throws XAException {
        TLXTransaction tx = TLXResourceManager.getInstance().getTLXTransaction(xid);
        try {
            tx.prepare();
        } catch (SystemException e) {
            throwResourceManagerError(e, xid);
        }
        // XA_RDONLY is reported when prepare already moved the transaction to COMMITTED, as
        // TLXTransactionImpl does for a read-only native prepare, whose commit then does nothing.
        int ret = XAResource.XA_OK;
        if (tx.getCurrentStatus() == BaseStatus.STATUS_COMMITTED) {
            ret = XAResource.XA_RDONLY;
        }
        return ret;
    }

    public Xid[] recover(int flag) throws XAException {
        throw new UnsupportedOperationException("The recover method is not supported by the TLX.");
    }

    public void rollback(Xid xid) throws XAException {
        try {
            TLXResourceManager.getInstance().getTLXTransaction(xid).rollback();
        } catch (SystemException e) {
            throwResourceManagerError(e, xid);
        }
    }

    /**
     * The timeout cannot change; TLXTransactionImpl always reports zero, meaning no timeout.
     */
    public boolean setTransactionTimeout(int seconds) throws XAException {
        return false;
    }

    public void start(Xid xid, int mode) throws XAException {
        try {
            TLXResourceManager.getInstance().getOrCreateTLXTransaction(xid);
        } catch (SystemException e) {
            throwResourceManagerError(e, xid);
        }
    }

    /**
     * Always throws, so callers never continue past it.
     */
    private void throwResourceManagerError(SystemException e, Xid xid) throws XAException {
        TLXAException e1 = new TLXAException(XAException.XAER_RMFAIL, xid);
        e1.initCause(e);
        throw e1;
    }
}
