/*
 * Holds a user name and password in mutable fields. With the no-argument constructor both stay
 * null until the setters run.
 */
package com.drabenix.xquery.common;

/**
 * A user name and password pair.
 */
public class Credentials {
	private String m_user;
	private String m_password;

	public Credentials() {}

	public Credentials(String user, String password) {
		m_user = user;
		m_password = password;
	}

	public String getUser() { return m_user; }

	public void setUser(String user) { m_user = user; }

	public String getPassword() { return m_password; }

	public void setPassword(String password) { m_password = password; }
}
