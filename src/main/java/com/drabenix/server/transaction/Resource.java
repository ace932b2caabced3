package com.drabenix.server.transaction;

import com.drabenix.server.transaction.exceptions.TLXAException;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * This class is used to encapsulate the <code>XAResources</code>
 * used by The Transaction Layer, etc.
 *
 */
public class Resource implements XAResource, ResourceIdentifiable {
	
	/** The underlying resource being wrapped.*/
	protected final XAResource m_xaResource;
	
	/** Is the resource suspended for later reuse.*/
	private boolean m_isSuspended;
	
	/** This is uniquely identifies the resource.*/
	protected final String m_resourceId;

	/**
	 * Constructor
	 *
	 * @param resource The underlying resource
	 * @param resourceName The name associated with this resource
	 */
	public Resource(XAResource resource, String resourceName) {
		// A new wrapper starts out not suspended, so a TMRESUME start is ignored until an end with
		// TMSUSPEND has succeeded.
		m_xaResource = resource;
		m_isSuspended = false;
		m_resourceId = resourceName;
	}

	/**
	 * Sends a commit message to the <code>XAResource</code>.
	 *
	 * @param xid The branch id to commit
	 * @param onePhase Is this a one phase commit
	 * @exception XAException There was an exception at the
	 * 	<code>XAResource</code> layer.
	 */
	public void commit(Xid xid, boolean onePhase) throws XAException {
		try {
			m_xaResource.commit(xid, onePhase);
		} catch (XAException ex) {
			// A failure that TLXAException classes as retryable gets exactly one more commit
			// attempt. If that attempt fails too, its XAException propagates without the
			// TLXAException wrapper.
			TLXAException newEx = new TLXAException(ex, xid);
			if (newEx.isRetryException())
				m_xaResource.commit(xid, onePhase);
			else
				throw newEx;
		}
	}

	/**
	 * Sends an end message to the <code>XAResource</code>.
	 *
	 * @param xid The branch to end
	 * @param flags The flags being send with the end message
	 * @exception XAException An error happened at the
	 * 	<code>XAResource</code> layer.
	 */
	public void end(Xid xid, int flags) throws XAException {
		// A second TMSUSPEND while already suspended is skipped, so the wrapped resource never
		// sees two suspends in a row.
		if (flags == XAResource.TMSUSPEND && m_isSuspended)
			return;
		try {
			m_xaResource.end(xid, flags);
			// The flag is set only after the wrapped end succeeded; a failed suspend leaves it
			// false.
			if (flags == XAResource.TMSUSPEND)
				m_isSuspended = true;
		}catch (XAException ex) {
			TLXAException newEx = new TLXAException(ex, xid);
			throw newEx;
		}
		
	}

	/**
	 * Is the supplied <code>Object</code> equal to this
	 * <code>Resource</code>.  Equality occurs when the underlying
	 * <code>XAResource</code> objects are the same instance and have
	 * the same resource manger ids.
	 * 
	 * @param rhs The resource being compared for equality.
	 * @return true if the rhs represents the same resource.  Otherwise
	 *	false is returned.
	 */
	@Override
	public boolean equals(Object rhs) {
		boolean retVal = false;

		if (rhs instanceof Resource) {
			Resource resource = (Resource) rhs;
			// Equality needs both an equal id and the very same wrapped XAResource instance.
			// Anything that is not a Resource, including the bare wrapped XAResource, is never
			// equal.
			retVal = this.m_resourceId.equals(resource.m_resourceId) &&
					this.m_xaResource == resource.m_xaResource;
		}

		return retVal;
	}

	/**
	 * Sends a forget message to the <code>XAResource</code>.
	 *
	 * @param xid The branch to forget
	 * @exception XAException There was an exception at the
	 * 	<code>XAResource</code> layer.
	 */
	public void forget(Xid xid) throws XAException {
		try {
			m_xaResource.forget(xid);
		} catch (XAException ex) {
			TLXAException newEx = new TLXAException(ex, xid);
			throw newEx;
		}
	}

	/**
	 * Get the timeout associated with this resource.
	 *
	 * @exception XAException There was an exception at the
	 * 	<code>XAResource</code> layer.
	 */
	public int getTransactionTimeout() throws XAException {
		try {
			return m_xaResource.getTransactionTimeout();
		} catch (XAException ex) {
			// No branch is involved in timeout or recover calls, so the wrapper carries a null
			// xid.
			TLXAException newEx = new TLXAException(ex, null);
			throw newEx;
		}
	}

	/**
	 * Tests if the provided resource is a <code>Resource</code> carrying the
	 * same resource id instance as this one.
	 *
	 * @param resource The <code>XAResource</code> to check
	 * @return <code>true</code> if the resource belongs to the same resource manager
	 */
	public boolean isSameRM(XAResource resource) throws TLXAException {
		boolean retVal = false;
		
		if( resource instanceof Resource ) {
			final Resource target = (Resource)resource;
			// Ids are compared with ==, so only Resources holding the same String instance count
			// as the same resource manager. Anything that is not a Resource never matches.
			retVal = (this.m_resourceId == target.m_resourceId);
		}
		
		return retVal;
	}

	/**
	 * Is this resource suspended for later reuse.
	 */
	public boolean isSuspended() {
		return m_isSuspended;
	}

	/**
	 * Sends a prepare message to the <code>XAResource</code>.
	 *
	 * @param xid The branch id to prepare
	 * @return The vote from the underlying <code>XAResource</code> manager
	 * @exception XAException There was an exception at the
	 * 	<code>XAResource</code> layer.
	 */
	public int prepare(Xid xid) throws XAException {
		try {
			return m_xaResource.prepare(xid);
		} catch (XAException ex) {
			TLXAException newEx = new TLXAException(ex, xid);
			throw newEx;
		}
	}

	/**
	 * Sends a resource dependent recover message to the
	 * <code>XAResource</code>.
	 *
	 * @param flag Flags which are sent to the <code>XAResource</code> manager
	 * @return Returns an Xid array of the recovery xids.
	 * @exception XAException An error happened at the
	 * 	<code>XAResource</code> layer.
	 */
	public Xid[] recover(int flag) throws TLXAException {
		Xid[] retVal = null;

		try {
			retVal = m_xaResource.recover(flag);
		} catch (XAException ex) {
			TLXAException newEx = new TLXAException(ex, null);
			throw newEx;
		}

		return retVal;
	}

	/**
	 * Sends an end and rollback message to the <code>XAResource</code>.
	 *
	 * @param xid The branch to rollback
	 * @exception XAException There was an exception at the
	 * 	<code>XAResource</code> layer.
	 */
	public void rollback(Xid xid) throws XAException {

		try {
			// The association is ended with TMFAIL before rollback is sent.
			m_xaResource.end(xid, TMFAIL);
			m_xaResource.rollback(xid);

		} catch (XAException ex) {
			// XAER_NOTA, whether from end or rollback, means the resource manager does not know
			// this xid. It is swallowed, so the branch counts as already rolled back. A retryable
			// error gets one more rollback without a new end; any other error is wrapped and
			// thrown.
			if( ex.errorCode != XAException.XAER_NOTA ) {
				TLXAException newEx = new TLXAException(ex, xid);
				if( newEx.isRetryException() )
					m_xaResource.rollback(xid);
				else
					throw newEx;
			}
		}
	}

	/**
	 * Sets the transaction timeout of the wrapped XAResource.
	 *
	 * @param seconds The timeout in seconds
	 */
	public boolean setTransactionTimeout(int seconds) throws XAException {
		boolean retVal = true;

		try {
			retVal = m_xaResource.setTransactionTimeout(seconds);
		} catch (XAException ex) {
			TLXAException newEx = new TLXAException(ex, null);
			throw newEx;
		}

		return retVal;
	}

	/**
	 * Sends a start message to the
	 * <code>XAResource</code>.
	 *
	 * @param xid The new xid to start
	 * @param flags Start flags which are sent to the
	 * 	<code>XAResource</code>.
	 *	@exception XAException There was an exception at the
	 *	<code>XAResource</code> layer.
	 */
	public void start(Xid xid, int flags) throws XAException {
		
		// A TMRESUME on a resource that is not suspended is ignored, pairing with the skipped
		// duplicate suspend in end.
		if( flags == TMRESUME && !m_isSuspended ) {
			return;
		}
		
		try {

			m_xaResource.start(xid, flags);
		} catch (XAException ex) {
			TLXAException newEx = new TLXAException(ex, xid);
			// A failure classed as retryable gets exactly one more start attempt with the same
			// arguments.
			if (newEx.isRetryException()) {
				m_xaResource.start(xid, flags);
			} else
				throw newEx;
		}
		// The flag is cleared only after the wrapped start succeeded.
		if( flags == TMRESUME ) {
			m_isSuspended = false;
		}

	}

	/**
	 * Gets the identifier associated with this <code>XAResource</code>.
	 * 
	 * @return The identifier associated with this <code>XAResource</code>.
	 */
	public String getResourceId() {
		return m_resourceId;
	}

	protected XAResource getXAResource() {
		return m_xaResource;
	}

}
