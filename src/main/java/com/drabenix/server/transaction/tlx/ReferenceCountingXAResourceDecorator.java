/*
 * Wraps an XAResource and forwards each XAResource call unchanged to it, adding a synchronized
 * counter that starts at zero. Only increasement and decreasement change the counter, and this
 * class never reads it itself. isSameRM is the only forwarded call with logic of its own: it
 * unwraps another decorator before comparing.
 */
package com.drabenix.server.transaction.tlx;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * 
 * ReferenceCountingXAResourceDecorator class provides
 * reference counting to XAResource at transaction
 */
public class ReferenceCountingXAResourceDecorator implements XAResource {

	private XAResource m_delegateXAResource;
	private int m_referenceCount;

	/**
	 * Referencing Count XAResource Constructor
	 * @param theXAResource XAResource of a transaction
	 */
	public ReferenceCountingXAResourceDecorator(XAResource theXAResource) {
		m_delegateXAResource = theXAResource;
		m_referenceCount = 0;
	}

	public void commit(Xid xid, boolean onePhase) throws XAException {
		m_delegateXAResource.commit(xid, onePhase);
	}

	public void end(Xid xid, int flags) throws XAException {
		m_delegateXAResource.end(xid, flags);
	}

	public void forget(Xid xid) throws XAException {
		m_delegateXAResource.forget(xid);
	}

	public int getTransactionTimeout() throws XAException {
		return m_delegateXAResource.getTransactionTimeout();
	}

	/**
	 * When the other resource is also a decorator, its wrapped resource is compared, so two
	 * decorators over resources of the same manager report true; an XAException from that
	 * comparison becomes false. A plain resource or null goes straight to the wrapped resource,
	 * and any XAException from that call propagates.
	 */
	public boolean isSameRM(XAResource theXAResource) throws XAException {
		boolean same = false;
		if ((theXAResource != null)
				&& (theXAResource instanceof ReferenceCountingXAResourceDecorator)) {
			try {
				same = m_delegateXAResource
						.isSameRM(((ReferenceCountingXAResourceDecorator) theXAResource).m_delegateXAResource);
			} catch (XAException e) {
				same = false;
			}
		} else
			same = m_delegateXAResource.isSameRM(theXAResource);
		return same;
	}

	public int prepare(Xid xid) throws XAException {
		return m_delegateXAResource.prepare(xid);
	}

	public Xid[] recover(int flag) throws XAException {
		return m_delegateXAResource.recover(flag);
	}

	public void rollback(Xid xid) throws XAException {
		m_delegateXAResource.rollback(xid);
	}

	public boolean setTransactionTimeout(int seconds) throws XAException {
		return m_delegateXAResource.setTransactionTimeout(seconds);
	}

	public void start(Xid xid, int flags) throws XAException {
		m_delegateXAResource.start(xid, flags);
	}

	/**
	 * gets Reference counting
	 * @return reference count
	 */
	public synchronized int getCount() {
		return m_referenceCount;
	}

	/**
	 * increases Reference count
	 */
	public synchronized void increasement() {
		// Example: two increasement calls followed by one decreasement leave getCount at 1. No
		// lower bound is applied, so a decreasement from 0 gives -1.
		m_referenceCount++;
	}

	/**
	 * decreases Reference count
	 */
	public synchronized void decreasement() {
		m_referenceCount--;
	}
}
