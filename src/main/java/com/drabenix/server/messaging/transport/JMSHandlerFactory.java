package com.drabenix.server.messaging.transport;

import com.drabenix.error.TLException;
import com.drabenix.error.server.JmsConnectionStartException;
import com.drabenix.error.server.JmsConnectionStopException;
import com.drabenix.error.server.JmsHandlerCloseException;
import com.drabenix.error.server.JmsMessageHandlerCreateException;
import com.drabenix.server.Server;
import com.drabenix.server.jni.TLXServer;
import com.drabenix.server.messaging.JMSVendorFactory;
import com.drabenix.server.messaging.common.JMSConstants;
import com.drabenix.server.messaging.exception.JMSRuntimeException;
import com.drabenix.server.messaging.log.JMSLogger;
import com.drabenix.server.replication.configuration.ReplicationImpl;
import com.drabenix.server.replication.relationship.PublisherSubscriberRelationship;
import com.drabenix.util.Home;
import com.drabenix.util.UnsyncStringBuffer;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import javax.naming.Context;
import javax.naming.NamingException;

/**
 * 
 * This class manages the JMS connection and creates a new {@link JMSHandler}
 * instances. This class is bounded to the jndi context therefore it can be
 * accessed by any thread instance.<br/>
 * <br/>
 * 
 * The connection will be used for all the handler instances.
 * 
 */
public class JMSHandlerFactory implements ExceptionListener {

	private int m_jmsTxType;
	private int m_jmsAckMode;
	private TopicConnection m_connection;
	private int m_clientType;
	private String m_topicName;
	private JMSHandler m_handler;
	private boolean m_isConnectionError;
	private JMSException m_connectionException;
	boolean m_isError = true;
	private int m_retry = 0;
	private static final int MAX_RETRY = 5;

	/**
	 * Steps run in order: the topic name is read first, then the JNDI settings that createSession
	 * needs, then the connection. Any Throwable becomes a JMSRuntimeException. For a
	 * non-publisher, a JMS connect failure does not throw, so construction can succeed with
	 * isConnectionError() true.
	 */
	protected JMSHandlerFactory() {
		try {
			m_isConnectionError = false;
			m_connectionException = null;
			m_topicName = PublisherSubscriberRelationship.getInstance().getRelationshipId();
			initJndi();
			initConnection();
			m_handler = null;
			JMSLogger.getInstance().logInfo("Successfully initialize the JMSHandlerFactory");
		} catch (Throwable e) {
			JMSLogger.getInstance().logError("failed on initialize the JMSHandlerFactory." + e.getMessage());
			throw new JMSRuntimeException("failed on initialize the JMSHandlerFactory.", e);
		}
	}

	/**
	 * Returns an exisiting message handler or creates a new one.
	 * 
	 * @param clientType
	 *            The client that performs the call.
	 * @return an existing {@link JMSHandler} or a new one.
	 * @see #createHandler(int)
	 * 
	 */
	public synchronized JMSHandler getHandler(int clientType) throws JmsMessageHandlerCreateException {
		// The handler is cached and reused. After a connection error it is rebuilt on a fresh
		// connection. If that fails, the error flag is set and the previous handler is still
		// returned.
		if (m_handler == null || this.m_clientType != clientType)
			m_handler = createHandler(clientType);
		else if (this.m_isConnectionError || null != m_connectionException) {
			try {
				if (this.m_isConnectionError) {
					closeConnection();
					initConnection();
				}
				m_handler = createHandler(clientType);
				m_connectionException = null;
			} catch (TLException e) {
				JMSLogger.getInstance().logError("Failed in retriving an existing handlerr. " + e.getMessage());
				m_isConnectionError = true;
			} catch (JMSException e) {
				JMSLogger.getInstance().logError("Failed in retriving an existing handlerr. " + e.getMessage());
				m_isConnectionError = true;
			} catch (NamingException e) {
				JMSLogger.getInstance().logError("Failed in retriving an existing handlerr. " + e.getMessage());
				m_isConnectionError = true;
			}
		}
		return m_handler;
	}

	/**
	 * 
	 * Creates a new {@link JMSHandler} instance for sending or receiving messages.<br/>
	 * <br/>
	 * {@link JMSHandler#begin()}, {@link JMSHandler#send(Message)} and {@link JMSHandler#close()} must be
	 * exectuted in this order, otherwise the result is indefined.<br/>
	 * <br/>
	 * 
	 * 
	 * @param clientType
	 *            The client that performs the call.
	 * @return a new instance of the {@link JMSHandler}.
	 * @throws JmsMessageHandlerCreateException
	 */
	public synchronized JMSHandler createHandler(int clientType) throws JmsMessageHandlerCreateException {

		try {
			// Runs before the client-type check so that the argument, not the JNDI value, picks
			// producer or consumer.
			rebindClientType(clientType);
			checkConnection();
			TopicSession session = createSession();
			// client type 1 publishes, any other type consumes
			if (m_clientType == JMSConstants.CLIENT_TYPE_PRODUCER)
				return new JMSProducerHandlerImpl(m_connection.getMetaData(), session, m_topicName);
			else
				return new JMSConsumerHandlerImpl(m_connection.getMetaData(), session, m_topicName, removeInvalidCharacters(TLXServer.getInstance().getTLXServerName()));
		} catch (Exception e) {
			JMSLogger.getInstance().logError("Failed on creating a new message handler. " + e.getMessage());
			throw new JmsMessageHandlerCreateException(e);
		}
	}

	public synchronized void stopConnection() throws JmsConnectionStopException {
		try {
			if (null != m_connection) {
				// The connection is stopped before it is closed, and it is closed even when stop
				// fails. The reference is cleared once close succeeds, which lets startConnection
				// rebuild it.
				try {
					m_connection.stop();
				} finally {
					m_connection.close();
					m_connection = null;
				}
			}
		} catch (JMSException e) {
			JMSLogger.getInstance().logError("Failed to stop the current connection. " + e.getMessage());
			throw new JmsConnectionStopException(e);
		}
	}

	public synchronized void startConnection() throws JmsConnectionStartException {
		try {
			// A non-null connection is left as it is; only a cleared one is rebuilt.
			if (null == m_connection)
				initConnection();
		} catch (JMSException e) {
			JMSLogger.getInstance().logError("Failed to start the current connection. " + e.getMessage());
			throw new JmsConnectionStartException(e);
		} catch (TLException e) {
			JMSLogger.getInstance().logError("Failed to start the current connection. " + e.getMessage());
			throw new JmsConnectionStartException(e);
		} catch (NamingException e) {
			JMSLogger.getInstance().logError("Failed to start the current connection. " + e.getMessage());
			throw new JmsConnectionStartException(e);
		}
	}

	public synchronized void closeHandler() throws JmsHandlerCloseException {
		closeHandler(this.m_handler);
	}

	public synchronized void closeHandler(JMSHandler handler) throws JmsHandlerCloseException {
		if (null != handler) {
			try {
				// The stored connection exception is thrown before closing, so no close is
				// attempted while the connection is flagged as failed.
				checkConnection();
				handler.close();
				if (handler == m_handler)
					m_handler = null;
				handler = null;
			} catch (JMSException e) {
				throw new JmsHandlerCloseException(e);
			}
		}
	}

	/**
	 * Called by the JMS provider for the connection registered in initConnection. The stored
	 * exception makes the next getHandler call rebuild the handler.
	 */
	public synchronized void onException(JMSException ex) {
		m_isConnectionError = true;
		m_connectionException = ex;
		closeConnection();
		try {
			this.initConnection();
		} catch (Exception e) {
			retryConnection();
		}
	}

	/**
	 * Retries recursively until MAX_RETRY attempts have failed. m_retry only grows, so these
	 * attempts are spread across the factory's whole life. After one retry succeeds, m_isError
	 * stays false and later calls return without trying.
	 */
	private void retryConnection() {
		if (m_isError && m_retry < MAX_RETRY)
			try {
				JMSLogger.getInstance().logInfo("retry error trying agan " + m_retry);
				initConnection();
				m_isError = false;
			} catch (Exception e) {
				JMSLogger.getInstance().logError("Failed to retry the jms connection. Retry count: " + m_retry);
				m_retry++;
				m_isError = true;
				retryConnection();
			}
	}

	/**
	 * Returns null when there is no connection. Tx type 1 gives a non-transacted session using the
	 * configured ack mode. Any other value gives a transacted session, where JMS ignores the ack
	 * mode.
	 */
	private TopicSession createSession() throws JMSException {
		TopicSession session = null;
		if (null != m_connection)
			// tx type 1 uses a non-transacted session with the configured ack mode
			if (m_jmsTxType == 1)
				session = m_connection.createTopicSession(false, m_jmsAckMode);
			else
				session = m_connection.createTopicSession(true, Session.SESSION_TRANSACTED);

		JMSLogger.getInstance().logInfo("new jms session created: " + session);
		return session;
	}

	private void initConnection() throws JMSException, TLException, NamingException {
		try {
			// The client ID is the server name with invalid characters removed, followed by the
			// relationship id, e.g. "srv.01" + "R7" -> "srv01R7". JMS requires it to be set right
			// after creation, before any other use of the connection. The listener is attached
			// before start so that later failures reach onException.
			m_connection = JMSVendorFactory.getInstance().getVendor().createTopicConnection();
			m_connection.setClientID(removeInvalidCharacters(TLXServer.getInstance().getTLXServerName()) + ReplicationImpl.getInstance().getRelationship().getRelationshipId());
			m_connection.setExceptionListener(this);
			m_connection.start();
			m_isConnectionError = false;
		} catch (JMSException e) {
			JMSLogger.getInstance().logError("Replication connection error: Unable to connect to the JMS machine.");
			// Only a publisher gets the exception rethrown. Subscribers just keep the error flag.
			// The failed connection is closed and cleared.
			m_isConnectionError = true;
			closeConnection();

			if (Server.getInstance().isPublisher())
				throw e;
		}
	}

	/**
	 * Drops '.', '$', '#', '*' and '/', e.g. "a.b/c" -> "abc". An empty name gives an empty
	 * result.
	 */
	private String removeInvalidCharacters(String name) {
		UnsyncStringBuffer buffer = new UnsyncStringBuffer();
		char[] chars = name.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			char c = chars[i];
			if (c != '.' && c != '$' && c != '#' && c != '*' && c != '/')
				buffer.append(c);
		}
		return buffer.toString();
	}

	/**
	 * Each value must be bound as an Integer, otherwise the cast throws ClassCastException. A
	 * missing name throws NamingException.
	 */
	private void initJndi() throws NamingException {
		Context initialContext = Home.getInitialContext();
		m_jmsTxType = ((Integer) initialContext.lookup("jms/JMSTxType")).intValue();
		m_jmsAckMode = ((Integer) initialContext.lookup("jms/JMSAckMode")).intValue();
		m_clientType = ((Integer) initialContext.lookup("jms/JMSClientType")).intValue();
	}

	private void checkConnection() throws JMSException {
		if (this.m_isConnectionError)
			throw this.m_connectionException != null ? this.m_connectionException : new JMSException("JMS connection error");
	}

	private void closeConnection() {
		if (null != m_connection) {
			try {
				m_connection.close();
			} catch (JMSException e) {
				JMSLogger.getInstance().logError("Failed to close the jms connection. " + e.getMessage());
			}
			m_connection = null;
		}
	}

	public boolean isConnectionError() {
		return this.m_isConnectionError;
	}

	/**
	 * The JNDI binding is updated only when the type changes. ReplicationEngineManager reads this
	 * bound value to decide stand-by tolerance.
	 */
	private void rebindClientType(int m_clientType) throws NamingException {
		if (this.m_clientType != m_clientType) {
			this.m_clientType = m_clientType;
			Home.getInitialContext().rebind("jms/JMSClientType", new Integer(this.m_clientType));
		}
	}
}
