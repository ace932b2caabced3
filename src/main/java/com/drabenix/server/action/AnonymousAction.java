/*
 * Runs a wrapped action under a fresh anonymous session, then restores the caller's session.
 * preAction saves the current request session and installs an anonymous one. postAction terminates
 * and releases whatever session is current and puts the saved one back. onError runs the same
 * cleanup before logging, so the caller's session is restored on failure too.
 */
package com.drabenix.server.action;

import com.drabenix.error.server.SessionException;
import com.drabenix.server.common.RequestStateManager;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.session.Session;
import com.drabenix.server.session.SessionFactory;

public class AnonymousAction extends ModifierAction {
	private Session m_session;

	public AnonymousAction(){}
	
	public AnonymousAction(Action action){
		super(action);
	}
	
	protected boolean preAction() {
		boolean isSuccessful = true;
		RequestStateManager.getInstance();
		try {
			m_session = RequestStateManager.getUserSession();
			RequestStateManager.setSession(SessionFactory.createAnonymousSession());
		}
		catch(SessionException exception) {
			TraceLogMessage.error(exception.getMessage(),exception);
			// Returning false makes ModifierAction skip the wrapped action, and postAction does
			// not run.
			isSuccessful = false;
		}
		
		return isSuccessful;
	}

	protected void postAction() {
		RequestStateManager.getInstance();
		Session currentSession = RequestStateManager.getUserSession();
		try {
			if(currentSession!=null) {
				currentSession.flagForTermination();
				currentSession.release();
			}
		}
		catch(SessionException exception) {
			TraceLogMessage.error(exception.getMessage(),exception);
		}
		finally {
			RequestStateManager.getInstance();
			// This runs even if termination fails, so the saved session (possibly null) is
			// restored and the field is cleared for the next run.
			RequestStateManager.setSession(m_session);
			m_session = null;
		}
	}
	
	protected void onError(Exception exception) {
		postAction();
		super.onError(exception);
	}	
}
