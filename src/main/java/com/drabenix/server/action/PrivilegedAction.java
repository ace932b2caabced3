/*
 * Runs a wrapped action with the privileges of m_groups for the current request. preAction creates
 * and installs an anonymous session only when the request has none, then begins the privileged
 * section. postAction ends the section; if this action created the session, it also clears the
 * request session and flags that session for termination. onError runs the same cleanup before
 * logging.
 */
package com.drabenix.server.action;

import com.drabenix.error.server.SessionException;
import com.drabenix.server.common.RequestStateManager;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.session.Session;
import com.drabenix.server.session.SessionFactory;

import java.util.Set;

public class PrivilegedAction extends ModifierAction {
	private Set<String> m_groups;
	private Session m_session;

	/**
	 * With no wrapped action, target must be called before execution.
	 */
	public PrivilegedAction(Set<String> groups){
		m_groups = groups;
	}
	
	public PrivilegedAction(Action action, Set<String> groups){
		super(action);
		m_groups = groups;
	}
		
	protected boolean preAction(){
		boolean isLegal = false;
		RequestStateManager.getInstance();
		try{
			if(RequestStateManager.getUserSession() == null){
				m_session = SessionFactory.createAnonymousSession();
				RequestStateManager.setSession(m_session);
			}
			RequestStateManager.beginPrivilegedAction(m_groups);
			isLegal = true;
		}
		catch(SessionException exception){
			TraceLogMessage.error(exception.getMessage(), exception);
		}
		
		return isLegal;
	}

	protected void postAction(){
		try {
			RequestStateManager.getInstance();
			RequestStateManager.endPrivilegedAction();
		}
		finally
		{
			// Only a session this action created is torn down; a session the caller already had is
			// left in place.
			if(m_session != null){
				RequestStateManager.getInstance();
				RequestStateManager.setSession(null);
				// Termination errors are ignored so that the field is still cleared.
				try{ m_session.flagForTermination(); } catch(SessionException exception){}
				m_session = null;
			}
		}
	}
	
	protected void onError(Exception exception){
		postAction();
		super.onError(exception);
	}	
}
