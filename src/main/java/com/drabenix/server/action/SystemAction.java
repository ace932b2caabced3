/*
 * Runs a wrapped action with system rights. It either promotes the caller's session into system
 * mode or swaps in a new system session. preAction remembers the current session in m_session and
 * picks the mode. postAction returns a promoted session to user mode, or terminates and releases
 * the temporary session. In every case postAction then reinstates m_session. onError runs the same
 * cleanup before logging.
 */
package com.drabenix.server.action;

import com.drabenix.error.server.SessionException;
import com.drabenix.server.common.RequestStateManager;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.session.Session;
import com.drabenix.server.session.SessionFactory;

public class SystemAction extends ModifierAction {
	private Session m_session;
	private boolean m_promoteCurrentUserIfAvailable;

	public SystemAction(){}
	
	public SystemAction(Action action){
		this(action, false);
	}
	
	public SystemAction(Action action, boolean promoteCurrentUserIfAvailable) {
		super(action);
		m_promoteCurrentUserIfAvailable = promoteCurrentUserIfAvailable;
	}
	
	protected boolean preAction() {
		boolean isSuccessful = true;
		try {
			m_session = RequestStateManager.getUserSession();
			// Promotion needs both an existing session and the flag. Otherwise, including when the
			// caller has no session, a new system session replaces the current one.
			if(m_session != null && m_promoteCurrentUserIfAvailable)
				m_session.enterSystemMode();
			else
				RequestStateManager.setSession(SessionFactory.createSystemSession());
		}
		catch(SessionException exception) {
			TraceLogMessage.error(exception.getMessage(),exception);
			isSuccessful = false;
		}
		
		return isSuccessful;
	}

	protected void postAction() {
		// This is read before branching, because in swap mode the request currently holds the
		// temporary system session.
		Session currentSession = RequestStateManager.getUserSession();
		try {
			if(m_session != null && m_promoteCurrentUserIfAvailable)
				m_session.returnToUserMode();
			else if(currentSession!=null) {
				currentSession.flagForTermination();
				currentSession.release();
			}
		}
		catch(SessionException exception) {
			TraceLogMessage.error(exception.getMessage(),exception);
		}
		finally {
			// This is in finally, so the saved session, possibly null, is restored even when
			// termination fails.
			RequestStateManager.setSession(m_session);
			m_session = null;
		}
	}
	
	protected void onError(Exception exception) {
		postAction();
		super.onError(exception);
	}	
}
