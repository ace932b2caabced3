package com.drabenix.util;

/**
 * Credentials passed to an {@link com.drabenix.util.security.AuthenticationHandler}, and its
 * answer: the session opened for them and that session's idle timeout.
 */
public final class AuthenticationObject {

	private final String m_sessionId;
	private final long m_idleTimeout;
	private final String m_userName;
	private final String m_password;
	private final String m_defaultDatabaseURI;

	public AuthenticationObject(String sessionId, long idleTimeout, String userName, String password) {
		this(sessionId, idleTimeout, userName, password, null);
	}

	/**
	 * @param defaultDatabaseURI the database the session is to use by default, or null
	 */
	public AuthenticationObject(String sessionId, long idleTimeout, String userName, String password,
			String defaultDatabaseURI) {
		m_sessionId = sessionId;
		m_idleTimeout = idleTimeout;
		m_userName = userName;
		m_password = password;
		m_defaultDatabaseURI = defaultDatabaseURI;
	}

	public String getSessionId() {
		return m_sessionId;
	}

	/** Milliseconds of inactivity after which the session ends; 0 means never. */
	public long getIdleTimeout() {
		return m_idleTimeout;
	}

	public String getUserName() {
		return m_userName;
	}

	public String getPassword() {
		return m_password;
	}

	public String getDefaultDatabaseURI() {
		return m_defaultDatabaseURI;
	}
}
