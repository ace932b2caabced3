/*
 * A local session for the file data source that only carries an identifier: acquire, release,
 * notifyTransactionComplete and terminate do nothing.
 */
package com.drabenix.server.datasources.file.manage;

import com.drabenix.error.server.LocalSessionException;
import com.drabenix.server.session.LocalSession;

import javax.transaction.xa.XAResource;

public class FileSystemLocalSession implements LocalSession {

	private final Object m_id;
	
	public FileSystemLocalSession(final Object id) {
		m_id = id;
	}
	
	@Override
	public void acquire() throws LocalSessionException {
	}

	@Override
	public Object getIdentifier() {
		return m_id;
	}

	@Override
	public void notifyTransactionComplete() throws LocalSessionException {
	}

	@Override
	public void release() throws LocalSessionException {
	}

	@Override
	public void terminate() throws LocalSessionException {
	}

	/**
	 * A copy shares the same identifier object but is a separate session.
	 */
	@Override
	public LocalSession copy() {
		return new FileSystemLocalSession(m_id);
	}
	
	/**
	 * Offers no XA resource, whatever interleaved is.
	 */
	public XAResource getResource(final boolean interleaved) {
		return null;
	}

}
