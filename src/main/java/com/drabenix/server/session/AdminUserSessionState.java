/*
 * Session state for admin users: isAdmin reports true, and the session belongs in the singleton
 * admin session list.
 */
package com.drabenix.server.session;

import com.drabenix.server.user.User;

public class AdminUserSessionState extends AbstractSessionState {
	protected AdminUserSessionState(User user) {
		super(user);
	}
	
	public boolean isAdmin() {
		return true;
	}

	public SessionStateType getSessionStateType() {
		return SessionStateType.ADMIN_USER;
	}
	
	public ActiveSessionList getActiveSessionList() {
		return ActiveAdminSessionList.getAdminListInstance();
	}
}
