/*
 * Singleton list of admin sessions. It inherits the per-user operations of the user list, is never
 * limited in size, and demotes a user's sessions back to normal ones.
 */
package com.drabenix.server.session;

import com.drabenix.error.server.ActiveSessionListClosedException;
import com.drabenix.error.server.ActiveSessionListFullException;
import com.drabenix.error.server.SessionException;
import com.drabenix.server.user.User;

public class ActiveAdminSessionList extends ActiveUserSessionList {
	private static final ActiveAdminSessionList m_instance = new ActiveAdminSessionList();
	
	public static ActiveAdminSessionList getAdminListInstance() {
		return m_instance;
	}

	protected void verifyMaximumSessionsNotExceeded()
	throws ActiveSessionListFullException {
		// admin sessions are never limited
	}
	
	public void setMaximumNumberOfSessions( int maximum ) {
		// Only UNLIMITED_SESSIONS is accepted; any other value, including 0, throws
		// IllegalArgumentException.
		if (maximum != UNLIMITED_SESSIONS) {
			throw new IllegalArgumentException(
					"The maximum number of concurrent admin sessions cannot be constrained.");
		}
		super.setMaximumNumberOfSessions( maximum );
	}
	
	public synchronized void downgradeSessionsToNormalBelongingToUser(User user) {
		for (Session session : getSessionsBelongingToUser(user)) {
			try {
				session.changeState(new NormalUserSessionState(user));
			} catch (ActiveSessionListFullException e) {
				try {
					session.flagForTermination();
				} catch (SessionException e1) {
					// ignored
				}
			} catch (ActiveSessionListClosedException e) {
				try {
					session.flagForTermination();
				} catch (SessionException e1) {
					// ignored
				}
			}
		}
	}
	
	public synchronized void upgradeSessionsToAdminBelongingToUser(User user) {
		assert false : "Admin users can't be upgraded to admin users!"; 
	}
}
