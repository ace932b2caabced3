/*
 * Answers heartbeat pings. It subscribes to the heartbeat topic named by a prefix, and for each
 * text message that carries a reply-to destination it publishes this host's address back to that
 * destination, where HeartbeatReplyConsumer records it as an active subscriber. One shared
 * instance is built when the class loads. start must run before any message can arrive, because
 * replies use the session it creates, and stop closes the connection so that a later start opens a
 * new one.
 */
package com.drabenix.server.replication.heartbeat;

import com.drabenix.error.TLException;
import com.drabenix.server.messaging.JMSVendorFactory;
import com.drabenix.server.messaging.exception.JMSRuntimeException;

import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.naming.NamingException;

/**
 * <p>Description: HeartbeatSubscriber</p>
 */
public class HeartbeatSubscriber implements MessageListener {
	/**
	 * The instance is built during class initialisation, so if the local host cannot be resolved,
	 * the exception thrown in the constructor makes the class fail to initialise.
	 */
	private static final HeartbeatSubscriber INSTANCE = new HeartbeatSubscriber();

	private Topic m_topic;
	private TopicSession m_session;
	private TopicSubscriber m_subscriber;
	private TopicConnection m_connection;

	private boolean m_isStarted;

	private String m_messageText;

	/**
	 * Default constructor ...
	 *
	 */
	private HeartbeatSubscriber() {
		String ipAddress = "";

		try {
			ipAddress = InetAddress.getLocalHost().getHostAddress();

		} catch (UnknownHostException e) {
			throw new JMSRuntimeException("failed to get the ip of the localhost in the HeartbeatSubscriber.", e);
		}
		// Every reply carries this same text: the host address followed by ":3408".
		m_messageText = ipAddress + ":3408";
		m_isStarted = false;
	}
	
	public static final HeartbeatSubscriber getInstance() {
		return INSTANCE;
	}
	
	/**
	 * @see javax.jms.MessageListener#onMessage(javax.jms.Message)
	 */
	public void onMessage(Message message) {
		try {
			if (message instanceof TextMessage) {
				TextMessage textMessage = (TextMessage)message;
				String text = textMessage.getText();	
				
				Destination replyTo = textMessage.getJMSReplyTo();
				// A message without a reply-to is still acknowledged below but gets no answer.
				if (replyTo != null) {
					replyTo(replyTo, text);
				}
			}
			// The session uses CLIENT_ACKNOWLEDGE, so acknowledgement happens here; a JMSException
			// thrown earlier skips it.
			message.acknowledge();
		} catch (JMSException e) {
			throw new JMSRuntimeException("failed to handle a message in the HeartbeatSubscriber.", e);
		}
	}

	/**
	 * Method replyTo() is used to respond to a heartbeat with this
	 * subscriber's address.
	 * 
	 * @param replyTo
	 * @param text
	 */
	public void replyTo(Destination replyTo, String text) throws JMSException {
		TextMessage message = m_session.createTextMessage(m_messageText);
		// A publisher is made for each reply and closed in finally, even when publish throws. The
		// cast assumes a Topic, which HeartbeatPublisher sets as reply-to.
		TopicPublisher publisher = m_session.createPublisher((Topic)replyTo);
		try {
			publisher.publish(message);
		} finally {
			publisher.close();
		}
	}

	/**
	 * method start
	 * 
	 * @param prefix
	 */
	public void start(String prefix) throws JMSException, TLException, NamingException {
		if (!m_isStarted) {
			

			m_connection = JMSVendorFactory.getInstance().getVendor().createTopicConnection();
			m_connection.start();

			m_session = m_connection.createTopicSession(false, TopicSession.CLIENT_ACKNOWLEDGE);
			m_topic = m_session.createTopic(prefix + HeartbeatPublisher.HEART_BEAT_TOPIC_NAME);
			
			m_subscriber = m_session.createSubscriber(m_topic);
			m_subscriber.setMessageListener(this);
			m_isStarted = true;
		}
	}

	/**
	 * method stop
	 */
	public void stop() throws JMSException {
		if (m_isStarted) {
			// Closing the connection also closes its session and subscriber.
			m_connection.stop();
			m_connection.close();
			m_isStarted = false;			
		}
	}


}
