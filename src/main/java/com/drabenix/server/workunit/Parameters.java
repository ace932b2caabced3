package com.drabenix.server.workunit;

import com.drabenix.error.TLException;
import com.drabenix.server.common.SessionId;

import java.util.Collections;
import java.util.Map;

/**
 * The header fields of one client request, filled by the transport: the session, the user's
 * credentials and default database (logon), the statement with its variables and options
 * (queries) and the transaction settings (transaction parameters). Logon writes the user name and
 * the new session id back; a prepared query writes back the id of its statement. The transaction
 * settings default to those of a new session.
 */
public class Parameters {

	private String m_sessionId;
	private String m_userName;
	private String m_userPassword;
	private String m_userDatabaseURI;
	private String m_statement;
	private String m_statementID;
	private Map<String, Variable> m_variables = Collections.emptyMap();
	private Map<String, String> m_queryOptions = Collections.emptyMap();
	private String m_externalEntryId;
	private boolean m_cci = true;
	private boolean m_autoCommit = true;
	private boolean m_autoRollback;
	private int m_transactionIsolationLevel = 2;

	/**
	 * The session the request runs in; a request without one (a logon) has the empty session id
	 * {@link SessionId#NO_SESSION}.
	 *
	 * @throws TLException when the id the client sent is not a number
	 */
	public SessionId getSessionId() throws TLException {
		return m_sessionId == null ? new SessionId(SessionId.NO_SESSION) : new SessionId(m_sessionId);
	}

	public void setSessionId(SessionId sessionId) {
		m_sessionId = sessionId == null ? null : sessionId.toString();
	}

	/** Sets the session id as the client sent it. */
	public void setSessionId(String sessionId) {
		m_sessionId = sessionId;
	}

	public String getUserName() {
		return m_userName;
	}

	public void setUserName(String userName) {
		m_userName = userName;
	}

	public String getUserPassword() {
		return m_userPassword;
	}

	public void setUserPassword(String userPassword) {
		m_userPassword = userPassword;
	}

	/** The URL of the database that replaces the user's default one at logon, or null. */
	public String getUserDatabaseURI() {
		return m_userDatabaseURI;
	}

	public void setUserDatabaseURI(String userDatabaseURI) {
		m_userDatabaseURI = userDatabaseURI;
	}

	/** The statement text: the query of a query, the statement to prepare of a prepared query. */
	public String getStatement() {
		return m_statement;
	}

	public void setStatement(String statement) {
		m_statement = statement;
	}

	/** The id of a prepared statement; null or empty asks for the statement to be prepared. */
	public String getStatementID() {
		return m_statementID;
	}

	public void setStatementID(String statementID) {
		m_statementID = statementID;
	}

	/** The bound external variables by name (a local name or "{uri}local"). */
	public Map<String, Variable> getVariables() {
		return m_variables;
	}

	public void setVariables(Map<String, Variable> variables) {
		m_variables = variables == null ? Collections.<String, Variable>emptyMap() : variables;
	}

	/** The options the client sets for the statement, by name ("{uri}local" or a local name). */
	public Map<String, String> getQueryOptions() {
		return m_queryOptions;
	}

	public void setQueryOptions(Map<String, String> queryOptions) {
		m_queryOptions = queryOptions == null ? Collections.<String, String>emptyMap() : queryOptions;
	}

	/** The URI of the entry the request addresses, or null; logged as "uri". */
	public String getExternalEntryId() {
		return m_externalEntryId;
	}

	public void setExternalEntryId(String externalEntryId) {
		m_externalEntryId = externalEntryId;
	}

	/**
	 * Whether the request came through the CCI client path rather than the SPI one (true unless
	 * set): the transaction an auto-commit session opens for a query of a CCI request is committed
	 * when the query ends.
	 */
	public boolean getCCI() {
		return m_cci;
	}

	public void setCCI(boolean cci) {
		m_cci = cci;
	}

	public boolean getAutoCommit() {
		return m_autoCommit;
	}

	public void setAutoCommit(boolean autoCommit) {
		m_autoCommit = autoCommit;
	}

	public boolean getAutoRollback() {
		return m_autoRollback;
	}

	public void setAutoRollback(boolean autoRollback) {
		m_autoRollback = autoRollback;
	}

	/** The transaction isolation level; 0 means no transactions. */
	public int getTransactionIsolationLevel() {
		return m_transactionIsolationLevel;
	}

	public void setTransactionIsolationLevel(int transactionIsolationLevel) {
		m_transactionIsolationLevel = transactionIsolationLevel;
	}
}
