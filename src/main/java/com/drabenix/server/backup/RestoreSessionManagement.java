/*
 * Session and transaction helpers for restore work. With no session given, each transaction runs
 * in a new system session that teardown releases; with a session given, that session is installed
 * and left open. Begin sets up the session before it starts the transaction, and commit and
 * rollback end the transaction before they tear the session down.
 */
package com.drabenix.server.backup;

import com.drabenix.error.TLException;
import com.drabenix.error.transaction.TransactionSystemException;
import com.drabenix.server.common.RequestStateManager;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.session.Session;
import com.drabenix.server.session.SessionFactory;
import com.drabenix.server.transaction.InternalTransactionHandler;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.RollbackException;

public abstract class RestoreSessionManagement {

	protected final Session m_currentSession;
	
	public RestoreSessionManagement(){
		this(null);
	}
	
	public RestoreSessionManagement(Session currentSession){
		m_currentSession = currentSession;
	}
	
	protected void initializeSession() throws TLException{
		Session session = null;
		if(m_currentSession == null){
			session = SessionFactory.createSystemSession();
			RequestStateManager.setSession(session);
			session.enterSystemMode();
		}else{
			RequestStateManager.setSession(m_currentSession);
		}
	}
	
	/**
	 * Only sessions created here are ended, and the one released is whatever RequestStateManager
	 * holds for the request at this point.
	 */
	protected void teardownSession(){
		if(m_currentSession == null){
			Session s = RequestStateManager.getUserSession();
			try {
				if(s != null){
					s.returnToUserMode();
					s.flagForTermination();
					s.release();
				}
			} catch (TLException e) {
				logException(e);
			}
		}
	}
	
	protected void beginInternalTransaction() throws TLException {
		initializeSession();
		InternalTransactionHandler.getInstance().begin();
	}
	
	/**
	 * Teardown runs only after commit returns; a commit exception skips it.
	 */
	protected void commitInternalTransaction() throws RollbackException, TransactionSystemException, HeuristicMixedException, HeuristicRollbackException 
	{
		InternalTransactionHandler.getInstance().commit();
		teardownSession();
	}
	
	/**
	 * Any rollback failure is wrapped, logged as fatal and not rethrown, and the finally block
	 * still tears down.
	 */
	protected void rollbackInternalTransaction(){
		try {
			InternalTransactionHandler.getInstance().rollback();
		} catch (Throwable e) {
			logException(new TLException(e));
		}finally{
			teardownSession();
		}
	}
	
	protected static void logException(TLException e){
		TraceLogMessage.fatal(e);
	}
}
