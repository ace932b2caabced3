/*
 * Session state for anonymous sessions, tied to User.DEFAULT_USER and kept in the singleton
 * anonymous session list.
 */
package com.drabenix.server.session;

import com.drabenix.server.user.User;

public class AnonymousUserSessionState extends AbstractSessionState {
	protected AnonymousUserSessionState() {
		super(User.DEFAULT_USER);
	}

	public SessionStateType getSessionStateType() {
		return SessionStateType.ANONYMOUS_USER;
	}
	
	public ActiveSessionList getActiveSessionList() {
		return ActiveAnonymousSessionList.getAnonymousListInstance();
	}
}
