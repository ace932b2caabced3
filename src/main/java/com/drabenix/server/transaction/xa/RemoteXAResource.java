/*
 * Adapts a delegate XAResource so that starting a distributed branch also begins a server-side
 * transaction and records the branch against the current user session. The wrapper starts out
 * unstarted, with no DistributedXids. After its first start it is started, and end(TMSUSPEND) and
 * start(TMRESUME) can toggle it between suspended and active. Equality and hashing both use the
 * identity of the delegate, so two wrappers around the same delegate act as the same map key and
 * the same resource manager.
 */
package com.drabenix.server.transaction.xa;

import com.drabenix.server.Server;
import com.drabenix.server.common.RequestStateManager;
import com.drabenix.server.session.Session;
import com.drabenix.server.transaction.TLTransactionManager;

import javax.transaction.NotSupportedException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * Wraps another XAResource and passes every XA call through to it, except start. Start also begins
 * a server transaction and registers this wrapper on the user session. End, after passing through,
 * also suspends the server transaction when given TMSUSPEND; a later start with TMRESUME resumes it.
 */
public class RemoteXAResource implements XAResource {
    /**
     * Receives every pass-through XA call, and its identity alone decides equals, hashCode and
     * isSameRM.
     */
    private final XAResource m_distributedXAResource;

    /**
     * Null until the first successful TMNOFLAGS start; once it is set, isStart is true and later
     * starts accept only TMJOIN or TMRESUME.
     */
    private DistributedXids m_distributedXid;
    private boolean           m_isSuspended;
    /**
     * Holds the transaction returned by the manager's suspend on end(TMSUSPEND), which is handed
     * back to resume on the next start(TMRESUME).
     */
    private Transaction       m_suspendedTransaction;

    public RemoteXAResource(final XAResource xaResource)
    {
        m_distributedXAResource = xaResource;
        m_distributedXid = null;
        m_isSuspended = false;
    }

    public void commit(final Xid xid, final boolean onePhase) throws XAException
    {
        m_distributedXAResource.commit(xid, onePhase);
    }

    public void end(final Xid xid, final int flags) throws XAException
    {
        m_distributedXAResource.end(xid, flags);
        // The delegate is ended first, so a delegate failure leaves the server transaction
        // unsuspended and m_isSuspended false.
        if (flags == TMSUSPEND) {
            try {
                m_suspendedTransaction = suspendTransaction();
            }
            catch (final SystemException e) {
                throw new XAException(XAException.XAER_RMERR);
            }
            m_isSuspended = true;
        }
    }

    public void forget(final Xid xid) throws XAException
    {
        m_distributedXAResource.forget(xid);
    }

    public int getTransactionTimeout() throws XAException
    {
        return m_distributedXAResource.getTransactionTimeout();
    }

    public boolean isSameRM(final XAResource xares) throws XAException
    {
        boolean result = false;
        // Only another RemoteXAResource can match, so a raw XAResource yields false even when it
        // is the very same delegate.
        if ((xares != null) && (xares instanceof RemoteXAResource)) {
            final RemoteXAResource remoteXAResource = (RemoteXAResource) xares;
            result = (m_distributedXAResource == remoteXAResource.m_distributedXAResource);
        }

        return result;
    }

    public int prepare(final Xid xid) throws XAException
    {
        return m_distributedXAResource.prepare(xid);
    }

    public Xid[] recover(final int flag) throws XAException
    {
        return m_distributedXAResource.recover(flag);
    }

    public void rollback(final Xid xid) throws XAException
    {
        m_distributedXAResource.rollback(xid);
    }

    public boolean setTransactionTimeout(final int txTimeout) throws XAException
    {
        return m_distributedXAResource.setTransactionTimeout(txTimeout);
    }

    public void start(final Xid xid, final int flag) throws XAException
    {
        if (isStart()) {
            switch (flag) {
                case TMJOIN:
                    return;
                // When the branch is not suspended, this case falls through to default, so
                // TMRESUME on an active branch is a protocol error.
                case TMRESUME:
                    if (m_isSuspended) {
                        m_isSuspended = false;
                        try {
                            Server.getInstance().getTransactionManager().resume(m_suspendedTransaction);
                        }
                        catch (final Exception e) {
                            throw new XAException(XAException.XAER_RMERR);
                        }
                        return;
                    }
                default:
                    throw new XAException(XAException.XAER_PROTO);
            }
        }
        else {
            // A first start must use TMNOFLAGS; TMJOIN or TMRESUME before any start is rejected
            // with XAER_PROTO.
            if (flag == TMNOFLAGS) {
                try {
                    startTransaction();
                    final Session usrSession = RequestStateManager.getInstance().getUserSession();
                    // Takes the session's active Xid at this moment as the local Xid;
                    // m_distributedXid is assigned only after startTransaction succeeds, so a
                    // failed begin leaves the wrapper unstarted.
                    m_distributedXid = new DistributedXids(xid, usrSession.getActiveXid());
                    usrSession.setRemoteDistributedXAResource(this);
                }
                catch (final Exception e) {
                    // Any failure here, including from beginning the transaction or from a missing
                    // session, becomes XAER_RMERR.
                    throw new XAException(XAException.XAER_RMERR);
                }
            }
            else {
                throw new XAException(XAException.XAER_PROTO);
            }
        }
    }

    @Override
    public boolean equals(final Object obj)
    {
        boolean result = false;
        if (obj instanceof RemoteXAResource) {
            result = ((RemoteXAResource) obj).m_distributedXAResource == m_distributedXAResource;
        }
        return result;
    }

    @Override
    public int hashCode()
    {
        return System.identityHashCode(m_distributedXAResource);
    }

    private void startTransaction() throws SystemException, NotSupportedException
    {
        // Skips begin when the manager already reports a transaction, so an existing transaction
        // is reused rather than begun again.
        if (!isInTransaction()) {
            Server.getInstance().getTransactionManager().begin();
        }
    }

    private boolean isInTransaction()
    {
        // Casts to TLTransactionManager to reach hasTransaction, so the server's manager must be
        // of that type or a ClassCastException results.
        return ((TLTransactionManager) Server.getInstance().getTransactionManager()).hasTransaction();
    }

    private Transaction suspendTransaction() throws SystemException
    {
        return Server.getInstance().getTransactionManager().suspend();
    }

    private boolean isStart()
    {
        return (m_distributedXid != null);
    }
}
