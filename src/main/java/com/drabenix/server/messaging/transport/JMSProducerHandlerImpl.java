/*
 * Publishes messages to a topic through a session handed in by the caller. begin must run before
 * send, since begin is where the publisher is created. send publishes every message as persistent,
 * with default priority and no expiry. Any JMSException in begin, send, message creation or close
 * clears the activity flag that isActive reports, and nothing in this class sets it back to true.
 */
package com.drabenix.server.messaging.transport;

import com.drabenix.error.TLException;
import com.drabenix.error.server.JmsHandlerCloseException;
import com.drabenix.error.server.JmsMessageBeginException;
import com.drabenix.error.server.JmsMessageCreateException;
import com.drabenix.error.server.JmsMessageDeliveryException;
import com.drabenix.server.messaging.log.JMSLogger;

import javax.jms.BytesMessage;
import javax.jms.ConnectionMetaData;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.StreamMessage;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;

/**
 * 
 * This class is the message producer.
 * 
 */
public class JMSProducerHandlerImpl extends AbstractJMSHandlerImpl {

	/**
	 * Stays null until begin succeeds, so a failed begin leaves it null and a later begin tries
	 * again.
	 */
	private TopicPublisher m_publisher = null;
	/**
	 * Starts true and turns false on the first failed JMS call, so a caller can drop a handler
	 * that has failed once.
	 */
	private boolean m_isPublishingActive = true;

	public JMSProducerHandlerImpl(ConnectionMetaData connectionMetaData, TopicSession session, String topicName) {
		super(connectionMetaData, session, topicName, 1);
	}

	public void begin() throws JmsMessageBeginException {
		// Creating the publisher only when none exists makes repeated begin calls reuse the first
		// publisher.
		if (null == this.m_publisher)
			try {
				Topic topic = this.createTopic();
				this.m_publisher = this.m_session.createPublisher(topic);
			} catch (TLException e) {
				m_isPublishingActive = false;
				JMSLogger.getInstance().logError("failed on create topic:" + e.getMessage());
				throw new JmsMessageBeginException(e);
			} catch (JMSException e) {
				m_isPublishingActive = false;
				JMSLogger.getInstance().logError("failed on create new publisher:" + e.getMessage());
				throw new JmsMessageBeginException(e);

			}
	}

	public synchronized void send(Message message) throws JmsMessageDeliveryException {
		try {
			// PERSISTENT delivery asks the broker to keep the message across a broker restart.
			// DEFAULT_TIME_TO_LIVE is zero, which in JMS means the message never expires.
			this.m_publisher.publish(message, DeliveryMode.PERSISTENT, Message.DEFAULT_PRIORITY, Message.DEFAULT_TIME_TO_LIVE);
		} catch (JMSException e) {
			m_isPublishingActive = false;
			JMSLogger.getInstance().logError("failed on publishing a new message:" + e.getMessage());
			throw new JmsMessageDeliveryException(e);
		}
	}

	public synchronized BytesMessage createBytesMessage() throws JmsMessageCreateException {
		BytesMessage m;
		try {
			m = this.m_session.createBytesMessage();
		} catch (JMSException e) {
			m_isPublishingActive = false;
			JMSLogger.getInstance().logError("Failed to create a new bytes message: " + e.getMessage());
			throw new JmsMessageCreateException(e);
		}
		return m;
	}

	public synchronized StreamMessage createStreamMessage() throws JmsMessageCreateException {
		try {
			return this.m_session.createStreamMessage();
		} catch (JMSException e) {
			m_isPublishingActive = false;
			JMSLogger.getInstance().logError("Failed to create a new stream message: " + e.getMessage());
			throw new JmsMessageCreateException(e);
		}
	}

	public synchronized void close() throws JmsHandlerCloseException {
		try {
			this.m_publisher.close();
		} catch (JMSException e) {
			m_isPublishingActive = false;
			JMSLogger.getInstance().logError("Failed on closing the publisher: " + e.getMessage());
			throw new JmsHandlerCloseException(e);
		} finally {
			// Running in finally means the superclass cleanup still happens when closing the
			// publisher throws.
			super.close();
		}
	}

	public boolean isActive() {
		return this.m_isPublishingActive;
	}
}
