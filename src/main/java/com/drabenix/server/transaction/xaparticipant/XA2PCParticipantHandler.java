/*
 * Runs XA participant commands that arrive as work units, and keeps one XAResource per Xid in a
 * process-wide singleton. Each command resolves its Xid through getXid, looks up the registered
 * resource, calls it, writes an XA response and closes the work unit in finally. Start registers a
 * new resource and marks the user session's active Xid. End clears that mark, while commit,
 * rollback and release also drop the resource from the map. Suspension is tracked separately as a
 * set of Xid strings, which end(TMSUSPEND) and start(TMRESUME) consult.
 */
package com.drabenix.server.transaction.xaparticipant;

import com.drabenix.error.TLException;
import com.drabenix.error.transaction.CannotSuspendSuspendedTransactionException;
import com.drabenix.error.transaction.InvalidFlagForCommandException;
import com.drabenix.error.transaction.NestedTransactionsNotSupportedException;
import com.drabenix.error.transaction.NoTransactionStartedException;
import com.drabenix.error.transaction.NotSuspendedTransactionException;
import com.drabenix.error.transaction.StartCommandException;
import com.drabenix.server.common.RequestStateManager;
import com.drabenix.server.session.Session;
import com.drabenix.server.transaction.Resource;
import com.drabenix.server.transaction.tlx.TLXXAResource;
import com.drabenix.server.workunit.UtilXid;
import com.drabenix.server.workunit.WorkUnit;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

// This will keep the track of suspended XID list, accessed by different threads
// will maintain Hashmap with a pair of synchronized method calls, which operate
// on data structure
public class XA2PCParticipantHandler {
    /**
     * Used as a set: the keys are Xid.toString() values with empty-string values, and every access
     * synchronizes on the map itself.
     */
    private       Map m_xaSuspended;
    // more than one session thread accessing XA2PCParticipant
    private final Map m_xaResources;

    private static final XA2PCParticipantHandler XA2PCPARTICIPANT_HANDLER_INSANCE = new XA2PCParticipantHandler();

    private XA2PCParticipantHandler()
    {
        m_xaSuspended = new HashMap();
        // Keyed by the Xid object itself, so lookups depend on the Xid implementation's equals and
        // hashCode, unlike the string-keyed suspended set.
        m_xaResources = Collections.synchronizedMap(new HashMap());
    }

    public static XA2PCParticipantHandler getInstance()
    {
        return (XA2PCPARTICIPANT_HANDLER_INSANCE);
    }

    public boolean isSuspended(final Xid xid)
    {
        synchronized (m_xaSuspended) {
            // Compares by string form, so two Xid objects with the same toString count as the same
            // suspended branch.
            return (m_xaSuspended.containsKey(xid.toString()));
        }
    }

    public void addSuspended(final Xid xid)
    {
        synchronized (m_xaSuspended) {
            m_xaSuspended.put(xid.toString(), "");
        }
    }

    public void deleteSuspended(final Xid xid)
    {
        synchronized (m_xaSuspended) {
            m_xaSuspended.remove(xid.toString());
        }
    }

    public boolean hasXAParticipantTransaction()
    {
        final RequestStateManager reqStateMgr = RequestStateManager.getInstance();
        final Session session = reqStateMgr.getUserSession();

        // False when there is no user session or when the session has no active Xid; start sets
        // that Xid, and end, commit, rollback and release clear it.
        return (session != null) && (session.getActiveXid() != null);
    }

    public void setActiveXid()
    {
        final RequestStateManager reqStateMgr = RequestStateManager.getInstance();
        final Xid xid = reqStateMgr.getUserSession().getActiveXid();

        // Copies the session-level Xid onto the request state only when it is present, so a null
        // never overwrites an Xid already on the request.
        if (xid != null) {
            RequestStateManager.getInstance().setActiveXid(xid);
        }
    }

    public XAResource getXAResource(final Xid xid)
    {
        // Returns null for an Xid that was never started, or that has been committed, rolled back
        // or released.
        return ((XAResource) m_xaResources.get(xid));
    }

    public void executeStart(final WorkUnit workUnit) throws TLException
    {
        try {
            final int flag = workUnit.getFlags();
            final Xid xid = getXid(workUnit);
            final RequestStateManager reqStateMgr = RequestStateManager.getInstance();

            final boolean isDone = true;
            // Fetched before the flag checks so that the branches below can tell a known Xid from
            // a new one.
            XAResource xaResource = (XAResource) m_xaResources.get(xid);
            if ((flag == XAResource.TMJOIN || flag == XAResource.TMRESUME || flag == XAResource.TMNOFLAGS)) {
                // Resume needs both a registered resource and an earlier end(TMSUSPEND) for this
                // Xid; the suspended mark is removed before the resource is started again.
                if ((flag == XAResource.TMRESUME) && (xaResource != null)) {
                    if (!isSuspended(xid)) {
                        throw new NotSuspendedTransactionException();
                    }
                    else {
                        deleteSuspended(xid);
                    }
                    xaResource.start(xid, flag);
                }
                else if ((flag != XAResource.TMJOIN) && (xaResource != null)) {
                    // message start, and an active distributed transaction in
                    // progress
                    xaResource.start(xid, flag);
                }
                else {
                    // Reached for TMJOIN on any Xid, and for TMNOFLAGS or TMRESUME on an
                    // unregistered Xid. For example, TMJOIN on a registered Xid throws here, while
                    // TMRESUME on an unknown Xid passes this check and creates a fresh resource
                    // started with TMRESUME.
                    if (m_xaResources.containsKey(xid)) {
                        // a resource has already joined this xid; nested
                        // transactions are not supported
                        throw new NestedTransactionsNotSupportedException();
                    }
                    // no resource for this xid yet: register one and start a
                    // local XA transaction
                    if (xaResource == null) {
                        xaResource = new Resource(new TLXXAResource(), "tigerlogic");
                        m_xaResources.put(xid, xaResource);
                        final Session userSession = reqStateMgr.getUserSession();
                        // Auto-commit is switched off only when a resource is first created for
                        // this Xid, not on a join or resume.
                        userSession.setAutoCommit(false);
                    }
                    xaResource.start(xid, flag);
                }
            }
            else {
                final InvalidFlagForCommandException ffcException = new InvalidFlagForCommandException();
                ffcException.setArguments(flag, "start");
                throw ffcException;
            }
            if (isDone) {
                // remember the active xid on the user session
                final Session session = reqStateMgr.getUserSession();
                // Recorded only after the resource accepted start, so a failed start leaves the
                // session's active Xid unchanged.
                session.setActiveXid(xid);

                workUnit.getResponseDocument().writeXAResponse();
            }
        }
        catch (final XAException xaException) {
            // Any XAException from the resource surfaces as a StartCommandException, which drops
            // the XA error code.
            throw new StartCommandException();
        }
        catch (final IOException exception) {
            throw new TLException(exception);
        }
        finally {
            // Closed on every path, including the invalid-flag and nested-transaction exceptions.
            workUnit.close();
        }
    }

    public void executeCommit(final WorkUnit workUnit) throws TLException
    {
        // Resolved outside the try so that the finally block can still remove the resource for
        // this Xid.
        final Xid xid = getXid(workUnit);
        try {
            final int flag = workUnit.getFlags();
            final XAResource xaResource = (XAResource) m_xaResources.get(xid);
            if (xaResource == null) {
                throw new NoTransactionStartedException();
            }
            else {
                // any non-zero flag requests a one-phase commit
                xaResource.commit(xid, (flag != XAResource.TMNOFLAGS));
                workUnit.getResponseDocument().writeXAResponse();
            }
        }
        catch (final XAException xaException) {
            throw new TLException(xaException);
        }
        catch (final IOException io) {
            throw new TLException(io);
        }
        finally {
            // Runs even when commit fails or no resource exists, so the session's active Xid and
            // the mapping are dropped in every outcome, and a retry for this Xid finds no
            // resource.
            RequestStateManager.getInstance().getUserSession().setActiveXid(null);
            m_xaResources.remove(xid);
            workUnit.close();
        }
    }

    public void executeRollback(final WorkUnit workUnit) throws TLException
    {
        final Xid xid = getXid(workUnit);
        try {
            final XAResource xaResource = (XAResource) m_xaResources.get(xid);
            if (xaResource == null) {
                throw new NoTransactionStartedException();
            }
            else {
                xaResource.rollback(xid);
                workUnit.getResponseDocument().writeXAResponse();
            }
        }
        catch (final XAException xaException) {
            throw new TLException(xaException);
        }
        catch (final IOException io) {
            throw new TLException(io);
        }
        finally {
            RequestStateManager.getInstance().getUserSession().setActiveXid(null);
            // As with commit, cleanup is unconditional, so after a failed rollback the Xid is no
            // longer mapped and a repeated rollback raises NoTransactionStartedException.
            m_xaResources.remove(xid);
            workUnit.close();
        }
    }

    public void executeEnd(final WorkUnit workUnit) throws TLException
    {
        try {
            final int flag = workUnit.getFlags();
            final Xid xid = getXid(workUnit);
            final XAResource xaResource = (XAResource) m_xaResources.get(xid);
            if (xaResource == null) {
                throw new NoTransactionStartedException();
            }
            // Only TMSUSPEND, TMSUCCESS and TMFAIL are accepted; any other flag raises
            // InvalidFlagForCommandException, which carries the flag and the command name.
            if ((flag == XAResource.TMSUSPEND || flag == XAResource.TMSUCCESS || flag == XAResource.TMFAIL)) {
                if (flag == XAResource.TMSUSPEND) {
                    if (isSuspended(xid)) {
                        // xa_end with an XID already suspended is invalid
                        throw new CannotSuspendSuspendedTransactionException();
                    }
                    // Suspension is only recorded here: the resource's end is not called for
                    // TMSUSPEND, and the resource stays mapped for a later start(TMRESUME).
                    addSuspended(xid);
                }
                else if (flag == XAResource.TMFAIL) // work in the transaction failed
                {
                    xaResource.end(xid, flag);

                }
                else {
                    // work in the transaction completed successfully
                    xaResource.end(xid, flag);
                }
            }
            else {
                final InvalidFlagForCommandException exModel = new InvalidFlagForCommandException();
                exModel.setArguments(flag, "end");
                throw exModel;
            }
            // Runs for every accepted flag, including TMSUSPEND, so a suspended branch no longer
            // counts for hasXAParticipantTransaction.
            if (true) {
                // To release the Active XID from instance track on end() method
                RequestStateManager.getInstance().getUserSession().setActiveXid(null);
                workUnit.getResponseDocument().writeXAResponse();
            }
        }
        catch (final XAException xaException) {
            throw new TLException(xaException);
        }
        catch (final IOException io) {
            throw new TLException(io);
        }
        finally {
            workUnit.close();
        }
    }

    public void executeRecover(final WorkUnit workUnit) throws TLException
    {
        try {
            final Xid xid = getXid(workUnit);
            final XAResource xaResource = (XAResource) m_xaResources.get(xid);
            if (xaResource == null) {
                throw new NoTransactionStartedException();
            }
            else {
                xaResource.recover(XAResource.TMNOFLAGS);
                workUnit.getResponseDocument().writeXAResponse();
            }
        }
        catch (final XAException xaException) {
            throw new TLException(xaException);
        }
        catch (final IOException io) {
            throw new TLException(io);
        }
        finally {
            workUnit.close();
        }
    }

    public void executeGetTimeOut(final WorkUnit workUnit) throws TLException
    {
        try {
            final Xid xid = getXid(workUnit);
            final XAResource xaResource = (XAResource) m_xaResources.get(xid);
            if (xaResource == null) {
                throw new NoTransactionStartedException();
            }
            else {
                xaResource.getTransactionTimeout();
                workUnit.getResponseDocument().writeXAResponse();
            }
        }
        catch (final XAException xaException) {
            throw new TLException(xaException);
        }
        catch (final IOException io) {
            throw new TLException(io);
        }
        finally {
            workUnit.close();
        }
    }

    public void executeSetTimeOut(final WorkUnit workUnit) throws TLException
    {
        try {
            final Xid xid = getXid(workUnit);
            final XAResource xaResource = (XAResource) m_xaResources.get(xid);
            if (xaResource == null) {
                throw new NoTransactionStartedException();
            }
            else {
                xaResource.setTransactionTimeout(0);
                workUnit.getResponseDocument().writeXAResponse();
            }
        }
        catch (final XAException xaException) {
            throw new TLException(xaException);
        }
        catch (final IOException io) {
            throw new TLException(io);
        }
        finally {
            workUnit.close();
        }
    }

    public void executeForget(final WorkUnit workUnit) throws TLException
    {
        try {
            final Xid xid = getXid(workUnit);
            final XAResource xaResource = (XAResource) m_xaResources.get(xid);
            if (xaResource == null) {
                throw new NoTransactionStartedException();
            }
            else {
                xaResource.forget(xid);
                workUnit.getResponseDocument().writeXAResponse();
            }
        }
        catch (final XAException xaException) {
            throw new TLException(xaException);
        }
        catch (final IOException io) {
            throw new TLException(io);
        }
        finally {
            workUnit.close();
        }
    }

    public void executePrepare(final WorkUnit workUnit) throws TLException
    {
        try {
            final Xid xid = getXid(workUnit);
            final XAResource xaResource = (XAResource) m_xaResources.get(xid);
            if (xaResource == null) {
                throw new NoTransactionStartedException();
            }
            else {
                xaResource.prepare(xid);
                workUnit.getResponseDocument().writeXAResponse();
            }
        }
        catch (final XAException xaException) {
            throw new TLException(xaException);
        }
        catch (final IOException io) {
            throw new TLException(io);
        }
        finally {
            workUnit.close();
        }
    }

    /**
     * Prefers the Xid already on the request state. Otherwise it wraps the work unit's Xid in a
     * UtilXid and caches it on the request, so later calls in the same request reuse that object.
     * Returns null when neither source has an Xid.
     */
    private Xid getXid(final WorkUnit workUnit)
    {
        final RequestStateManager reqStateMgr = RequestStateManager.getInstance();
        Xid xid = reqStateMgr.getActiveXid();
        if ((xid == null) && (workUnit.getXid() != null)) {
            xid = new UtilXid(workUnit.getXid());
            reqStateMgr.setActiveXid(xid);
        }

        return xid;
    }

    /**
     * Rolls back whatever branch the session still marks as active, then in finally unmaps that
     * Xid and clears the session mark; with no session or no active Xid, it only removes the null
     * key.
     */
    public void release()
    {
        final RequestStateManager reqStateMgr = RequestStateManager.getInstance();
        final Session userSession = reqStateMgr.getUserSession();
        Xid xid = null;
        try {
            if (userSession != null) {
                xid = userSession.getActiveXid();
            }
            if (xid != null) {
                final XAResource xaResource = (XAResource) m_xaResources.get(xid);
                xaResource.rollback(xid);
            }
        }
        catch (final XAException ignored) {}
        finally {
            m_xaResources.remove(xid);
            if (userSession != null) {
                userSession.setActiveXid(null);
            }
        }
    }
}
