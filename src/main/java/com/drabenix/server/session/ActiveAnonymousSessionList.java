/*
 * Singleton list holding anonymous sessions, with no rules beyond the base list.
 */
package com.drabenix.server.session;

public class ActiveAnonymousSessionList extends ActiveSessionList {
	private static final ActiveAnonymousSessionList m_instance = new ActiveAnonymousSessionList();
	
	public static ActiveAnonymousSessionList getAnonymousListInstance() {
		return m_instance;
	}

}
