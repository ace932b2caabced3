/*
 * Pairs an externally supplied Xid with an optional local Xid, and matching uses only the external
 * one. A non-null external Xid marks the pair as distributed, and a non-null local Xid marks a
 * transaction as in progress.
 */
package com.drabenix.server.transaction.xa;

import com.drabenix.error.TLException;

import javax.transaction.xa.Xid;

public class DistributedXids
{
    private final Xid m_externalXid;
    private Xid       m_localXid;

    public DistributedXids(final Xid xid)
    {
        this(xid, null);
    }

    public DistributedXids(final Xid externalXid, final Xid localXid)
    {
        m_externalXid = externalXid;
        m_localXid = localXid;
    }

    public boolean isMatch(final Xid xid)
    {
        return m_externalXid.equals(xid);
    }

    public Xid getExternalXid()
    {
        return m_externalXid;
    }

    public Xid getLocalXid()
    {
        return m_localXid;
    }

    public boolean isDistributed()
    {
        return (m_externalXid != null);
    }

    public boolean isInTransaction()
    {
        return (m_localXid != null);
    }

    public void setLocalXid(final Xid localXid) throws TLException
    {
        if (m_localXid != null)
        {
        }
        m_localXid = localXid;
    }
}
