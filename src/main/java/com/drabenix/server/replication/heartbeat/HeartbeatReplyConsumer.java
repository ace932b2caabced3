package com.drabenix.server.replication.heartbeat;

import com.drabenix.server.messaging.exception.JMSRuntimeException;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

/**
 * <p>Description: HeartbeatReplyConsumer collects the replies of the
 * heartbeat subscribers.</p>
 */
public class HeartbeatReplyConsumer implements MessageListener {
    private TopicSession m_session;
    private Topic m_topic;
    private TopicSubscriber m_subscriber;
	/**
	 * Keyed by reply text, so each distinct reply is listed once.
	 */
	private FreshList m_listOfSubscribers;
    
	/**
	 * Subscribes to the reply topic and keeps repliers for timeToExpire milliseconds.
	 *
	 */
	public HeartbeatReplyConsumer(TopicSession session, Topic topic, long timeToExpire) throws JMSException {
		m_session = session;
		m_topic = topic;
		m_subscriber = m_session.createSubscriber(m_topic);
		m_subscriber.setMessageListener(this);
		// Expiry sweeping starts here and ends only through stop().
		m_listOfSubscribers = new FreshList(timeToExpire);
	}

	/**
	 * @see javax.jms.MessageListener#onMessage(javax.jms.Message)
	 */
	public void onMessage(Message message) {
		try {
			// Messages that are not text are ignored.
			if (message instanceof TextMessage) {
				TextMessage textMessage = (TextMessage)message;
				// A repeat reply refreshes its time instead of adding an entry.
				m_listOfSubscribers.add(textMessage.getText());
			}
			message.acknowledge();
		} catch (JMSException e) {
			throw new JMSRuntimeException("failed on handling a response from a HeartbeatSubscriber.", e);
		}
	}

	/**
	 * Returns the subscribers that replied recently.
	 * 
	 * @return the non-expired subscriber replies.
	 */
	public Object[] getActiveSubscribers() {
		return m_listOfSubscribers.getFreshData();
	}

	/**
	 * This ends only the expiry sweeping. The subscription lives until the publisher closes its
	 * connection.
	 */
	public void stop() {
		m_listOfSubscribers.stop();
	}

}
