package com.drabenix.server.messaging.transport;

import com.drabenix.error.TLException;
import com.drabenix.error.jmsadapter.UnableToPublishNoTopicException;
import com.drabenix.error.server.JmsHandlerCloseException;
import com.drabenix.error.server.JmsMessageBeginException;
import com.drabenix.error.server.JmsMessageCommitException;
import com.drabenix.error.server.JmsMessageCreateException;
import com.drabenix.error.server.JmsMessageDeliveryException;
import com.drabenix.error.server.JmsMessageListenerAcquiredException;
import com.drabenix.error.server.JmsMessageListenerSetException;
import com.drabenix.error.server.JmsMessageReceiveException;
import com.drabenix.error.server.JmsMessageRollbackException;
import com.drabenix.error.server.JmsTopicCreateException;
import com.drabenix.server.messaging.log.JMSLogger;

import javax.jms.BytesMessage;
import javax.jms.ConnectionMetaData;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.StreamMessage;
import javax.jms.Topic;
import javax.jms.TopicSession;

/**
 * Base implementation of the JMSHandler interface. Operations that depend on
 * the client type must be implemented by subclasses.
 *
 */
public abstract class AbstractJMSHandlerImpl implements JMSHandler {

    /**
     * Represent a MetaData containing information about the connection. 
     */
	protected ConnectionMetaData m_connectionMetaData; 
    
	/**
	 * This represents the session transaction that's associated with 
	 * all the message getting sent or received. 
	 */
	protected TopicSession m_session;
	/**
	 * Name of the JMS topic. 
	 */
	protected String m_topicName; 
	
	/** 
	 * Initialize a handler over the given session and topic.
	 * @param cmd
	 * @param session
	 * @param topicName
	 * @param clientType
	 */
	protected AbstractJMSHandlerImpl(ConnectionMetaData cmd, TopicSession session, String topicName, int clientType) {
		m_connectionMetaData = cmd; 
		m_session = session; 
		m_topicName = topicName; 
	
		// The client type is used only in the messages of the unsupported default operations.
		m_clientType = clientType; 
	}
	
	private int m_clientType; 
	
	/**
	 * Send a message. Must be implemented by subclass. 
	 */
	public void send(Message message) throws JmsMessageDeliveryException {
		// The defaults throw the unchecked UnsupportedOperationException. A subclass overrides
		// only the operations its role uses.
		throw new UnsupportedOperationException("Not supported. Must be implemented by subclass. ClientType: " + m_clientType);
	}

	/**
	 * Sychronous read from the Listener. Waiting to the instance
	 * @return
	 */
	public Message receive() throws JmsMessageReceiveException{
	    throw new UnsupportedOperationException("Not supported. Must be implemented by subclass. ClientType: " + m_clientType);
	}
	
	/**
	 * Sychronous read from the Listener. Waiting to the instance
	 * @return
	 */
	public Message receive(long timeout) throws JmsMessageReceiveException{
	    throw new UnsupportedOperationException("Not supported. Must be implemented by subclass. ClientType: " + m_clientType);
	}

	/**
	 * Create Byte representation of the Message. 
	 * @throws JmsMessageCreateException
	 */
	public BytesMessage createBytesMessage() throws JmsMessageCreateException{
		throw new UnsupportedOperationException("Not supported. Must be implemented by subclass. ClientType: " + m_clientType);
	}

	public StreamMessage createStreamMessage() throws JmsMessageCreateException {
		throw new UnsupportedOperationException("Not supported. Must be implemented by subclass. ClientType: " + m_clientType);
	}
	
	/**
	 * Start the MessageListener
	 */
	public void begin() throws JmsMessageBeginException{
		throw new UnsupportedOperationException("Not supported. Must be implemented by subclass. ClientType: " + m_clientType);
	}
	
	public void unsubscribe(String subscriptionName) throws JmsHandlerCloseException{
		throw new UnsupportedOperationException("Not suported. Must be implemented by subclass. ClienType: " + m_clientType);
	}

	/**
	 * MessageListner is depending on the m_session.
	 */
	public MessageListener getMessageListener() throws JmsMessageListenerAcquiredException{
		throw new UnsupportedOperationException("Not suported. Must be implemented by subclass. ClienType: " + m_clientType);
	}
	
	public void setMessageListener(MessageListener listener) throws JmsMessageListenerSetException{
		throw new UnsupportedOperationException("Not suported. Must be implemented by subclass. ClienType: " + m_clientType);
	}

	/**
	 * Unlike rollback(), this does not check getTransacted(). On a non-transacted session JMS
	 * throws, and the error is wrapped in JmsMessageCommitException.
	 */
	public synchronized void commit() throws JmsMessageCommitException {
		try {
			m_session.commit();
		} 
		catch (JMSException e) {
			JMSLogger.getInstance().logError("JMSHandler failed on commit messages: " + e.getMessage()); 
			throw new JmsMessageCommitException(e);
		}		
	}

	/**
	 * Rolls back the session if it is transacted. 
	 */
	public synchronized void rollback() throws JmsMessageRollbackException{
		// A no-op on a non-transacted session.
		try {
			if (m_session.getTransacted())
				m_session.rollback();
		}
		catch (JMSException e) {
			// Logged as fatal. MessageReceiver treats this exception as halting replication.
			JMSLogger.getInstance().logFatal("JMS Handler failed on rollback messages: " + e.getMessage()); 
			throw new JmsMessageRollbackException(e);
		}
	}

	/**
	 * Under JMS, closing the session also closes its consumers and rolls back any open
	 * transaction.
	 */
	public void close() throws JmsHandlerCloseException{
		try { 
			m_session.close();
		} 
		catch (JMSException e) { 
			JMSLogger.getInstance().logError("JMS Handler encounter errors on closing resource." + e.getMessage()); 
			throw new JmsHandlerCloseException(e);
		}
	}
	
	/**
	 * Return Meta Data associated with this class. 
	 */
	public ConnectionMetaData getMetaData() {
		return m_connectionMetaData; 
	}
	
	/**
	 * create and return a topic for reference. 
	 * @return
	 * @throws TLException
	 */
	protected Topic createTopic() throws TLException{
		try {
			// This exception is not a JMSException, so it reaches the caller without being wrapped
			// in JmsTopicCreateException.
			if (m_topicName == null) { 
			    throw new UnableToPublishNoTopicException(); 
			} 
	
			// Returns a reference to the named topic. It does not create the topic on the
			// provider.
			return m_session.createTopic(m_topicName); 
		} catch (JMSException e) {
			JMSLogger.getInstance().logError("Failed on creating a topic whose name is: " + 
												m_topicName + " with cause: " + e.getMessage()); 
			throw new JmsTopicCreateException(e);
		}
	}
}
