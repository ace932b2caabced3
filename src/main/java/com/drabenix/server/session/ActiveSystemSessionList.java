/*
 * Singleton list for system sessions, with no rules beyond the base list.
 */
package com.drabenix.server.session;

public class ActiveSystemSessionList extends ActiveSessionList {
	private static final ActiveSystemSessionList m_instance = new ActiveSystemSessionList();
	
	public static ActiveSystemSessionList getSystemListInstance() {
		return m_instance;
	}
}
