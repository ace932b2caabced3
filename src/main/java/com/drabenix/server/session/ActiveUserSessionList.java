/*
 * Singleton list of normal user sessions that adds idle-timeout selection and per-user operations
 * to the base list. Each per-user method works on the sessions returned by
 * getSessionsBelongingToUser, which builds its result from an iterator snapshot. Changing a
 * session's state inside the loop therefore does not disturb the loop.
 */
package com.drabenix.server.session;

import com.drabenix.error.server.ActiveSessionListClosedException;
import com.drabenix.error.server.ActiveSessionListFullException;
import com.drabenix.error.server.SessionException;
import com.drabenix.server.user.User;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ActiveUserSessionList extends ActiveSessionList {
	public static final int NO_TIMEOUT = -1;
	private static final ActiveUserSessionList m_instance = new ActiveUserSessionList();
	/**
	 * Compared directly with Session.getIdleTime(). NO_TIMEOUT disables timeouts, and the default
	 * of 0 makes every session with an idle time of 0 or more a candidate.
	 */
	private int m_minimumIdleTimeBeforeTimeout;
	
	public static ActiveUserSessionList getUserListInstance() {
		return m_instance;
	}
	
	public void setMinimumIdleTimeBeforeTimeout(int seconds) {
		m_minimumIdleTimeBeforeTimeout = seconds;
	}
	
	public int getMinimumIdleTimeBeforeTimeout() {
		return m_minimumIdleTimeBeforeTimeout;
	}

	public synchronized List<Session> getCandidatesForTimeout() {
		List<Session> candidates = new ArrayList<Session>();
		
		Iterator i = iterator();
		while (i.hasNext()) {
			Session session = (Session) i.next();
			if (isSessionTimeoutCandidate(session)) {
				candidates.add(session);
			}
		}
		
		return candidates;
	}
	
	public synchronized List<Session> getSessionsBelongingToUser(User user) {
		List<Session> sessions = new ArrayList<Session>();
		
		for (Iterator<Session> iter = iterator(); iter.hasNext(); ) {
			Session session = iter.next();
			// user is the receiver of equals, so a null user throws NullPointerException, while a
			// session without a user simply does not match.
			if (user.equals(session.getUser())) {
				sessions.add(session);
			}
		}
		
		return sessions;
	}
	
	public synchronized void upgradeSessionsToAdminBelongingToUser(User user) {
		for (Session session : getSessionsBelongingToUser(user)) {
			try {
				session.changeState(new AdminUserSessionState(user));
			} catch (ActiveSessionListFullException e) {
				throw new IllegalStateException("Admin session list should never be full.", e);
			} catch (ActiveSessionListClosedException e) {
				throw new IllegalStateException("Admin session list should not be cloesd.", e);
			}
		}
	}
	
	public synchronized void flagSessionsForTerminationBelongingToUser(User user)
	throws SessionException {
		for (Session session : getSessionsBelongingToUser(user)) {
			session.flagForTermination();
		}
	}
	
	private boolean isSessionTimeoutCandidate(Session session) {
	    return (m_minimumIdleTimeBeforeTimeout != NO_TIMEOUT) &&
	                    (session.getIdleTime() >= m_minimumIdleTimeBeforeTimeout);
	}
}
