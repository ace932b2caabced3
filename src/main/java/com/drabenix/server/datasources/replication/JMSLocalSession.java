/*
 * Ties a JMS handler to a transaction's life cycle as a local session: the handler set through
 * setJMSHandler is closed when notifyTransactionComplete is called or when the transaction manager
 * invokes afterCompletion. Both paths close the same handler, so setJMSHandler must be called
 * before either one runs.
 */
package com.drabenix.server.datasources.replication;

import com.drabenix.error.server.JmsHandlerCloseException;
import com.drabenix.error.server.LocalSessionException;
import com.drabenix.server.messaging.transport.JMSHandler;
import com.drabenix.server.session.LocalSession;

import javax.transaction.Synchronization;
import javax.transaction.xa.XAResource;

public class JMSLocalSession implements LocalSession, Synchronization {
	protected Object m_id;
	private JMSHandler m_jmsHandler;
	
	public JMSLocalSession(Object id) {
		m_id=id;
	}

	public void setJMSHandler(JMSHandler jmsHandler) {
		m_jmsHandler=jmsHandler;
	}

	public JMSHandler getJMSHandler() {
		return m_jmsHandler;
	}
	public void acquire() throws LocalSessionException {
	}
	public Object getIdentifier() {
		return null;
	}
	public void release() throws LocalSessionException {
	}
	public void terminate() throws LocalSessionException {
		
	}

	/**
	 * A close failure is rethrown as LocalSessionException with the cause's code and external
	 * code; with no handler set, the call fails with NullPointerException.
	 */
	public void notifyTransactionComplete() throws LocalSessionException {
		try {
			m_jmsHandler.close();
		} catch (JmsHandlerCloseException e) {
			throw new LocalSessionException(e.getCode(),e.getExternalCode(), e);
		}
	}
	/**
	 * The copy keeps only the id and has no handler until setJMSHandler is called on it.
	 */
	public LocalSession copy() {
		return new JMSLocalSession(m_id);
	}
	public XAResource getResource(boolean activate) {
		return null;
	}
	/**
	 * status is the transaction status. The handler is closed whatever the outcome, commit or
	 * rollback.
	 */
	public void afterCompletion(int status) {
		try {
			m_jmsHandler.close();
		} catch (JmsHandlerCloseException e) {
			// close failures are ignored once the transaction has completed
		}
	} 
	public void beforeCompletion() {}
}
