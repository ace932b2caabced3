package com.drabenix.server.replication.heartbeat;

import com.drabenix.error.TLException;
import com.drabenix.server.jni.TLXServer;
import com.drabenix.server.messaging.JMSVendorFactory;
import com.drabenix.server.messaging.exception.JMSRuntimeException;

import java.util.Timer;
import java.util.TimerTask;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.naming.NamingException;

/**
 * <p>Description: HeartbeatPublisher keeps track of the active
 * subscribers. The HeartbeatPublisher sends out a message via
 * the HeartbeatTimerTask at an interval set by DEFAULT_HEART_BEAT,
 * or setTimeIntervalToBeat within which the subscribers respond
 * via the HeartbeatReplyConsumer with their id's.  If it fails
 * to receive a response from a subscriber for more than 125% of the
 * time between heart beats, the subscriber is removed from the
 * available list of subscribers.</p>
 */
public class HeartbeatPublisher {
	/**
	 * Both names are appended to the prefix given to start(). HeartbeatSubscriber.start must get
	 * the same prefix to receive the beats.
	 */
	public static final String HEART_BEAT_TOPIC_NAME = "heart_beat_topic_name";
	public static final String HEART_BEAT_REPLY_TOPIC_NAME = "heart_beat_reply_topic_name";
	public static final long DEFAULT_HEART_BEAT = 180000; // 3 minutes in milliseconds
	
	/**
	 * Built during class initialization, so TLXServer must be available when this class is first
	 * used.
	 */
	private static final HeartbeatPublisher INSTANCE = new HeartbeatPublisher();
	
	private Timer m_timer;
	private HeartbeatReplyConsumer m_replyConsumer;
	private TopicConnection m_connection;
	private Topic m_topic;
	private TopicSession m_session;
	private String m_id;
	private Topic m_replyToTopic;
	private boolean m_isStarted;
	private long m_timeIntervalToBeat;
	private TopicPublisher m_publisher;
	private String m_topicName;

	/**
	 * Default constructor ...
	 *
	 */
	private HeartbeatPublisher() {
		// The server name is the body of every heartbeat.
		m_id = TLXServer.getInstance().getTLXServerName();
		
		m_isStarted = false;
		m_timeIntervalToBeat = DEFAULT_HEART_BEAT;
	}
	
	public static final HeartbeatPublisher getInstance() {
		return INSTANCE;
	}

	/**
	 * Does nothing if already started. The topic name is kept so setTimeIntervalToBeat can restart
	 * with it.
	 */
	public void start(String topicName) throws JMSException, TLException, NamingException {
		if (!m_isStarted) {
			m_topicName = topicName;
			
			m_connection = JMSVendorFactory.getInstance().getVendor().createTopicConnection();
			try {
				m_connection.start();
			    
				//Create topic and reply to topic
				m_session = m_connection.createTopicSession(false, TopicSession.CLIENT_ACKNOWLEDGE);	
				m_topic = m_session.createTopic(m_topicName + HEART_BEAT_TOPIC_NAME);
				m_replyToTopic = m_session.createTopic(m_topicName + HEART_BEAT_REPLY_TOPIC_NAME);

				//subscribe to the reply to topic
				long expireTime = (long)(m_timeIntervalToBeat * 1.25);
				// Replies are kept 25% longer than the beat interval, e.g. 180000 * 1.25 = 225000 ms,
				// so one reply per beat keeps a subscriber listed despite some delay.
				m_replyConsumer = new HeartbeatReplyConsumer(m_session, m_replyToTopic, expireTime);

				//create publisher for the topic
				m_publisher = m_session.createPublisher(m_topic);
				
				//send out heart beats
				m_timer = new Timer(true);
				
				HeartbeatTimerTask task = new HeartbeatTimerTask();
				//run the task a tenth of a second after it's started then wait again for the
				//pre-proscribed time interval.
				m_timer.schedule(task, 100, m_timeIntervalToBeat);
				
				// Set only after every step succeeds, so a start that throws leaves this reported as
				// stopped.
				m_isStarted = true;
			} finally {
				if (!m_isStarted) {
					try {
						m_connection.close();
					} catch (JMSException e) {
						// the original exception from start is the one reported
					}
				}
			}
		}
	}
	
	public void stop() throws JMSException {
		if (m_isStarted) {
			// The timer is cancelled first so no new beats are scheduled while the publisher and
			// connection close.
			m_timer.cancel();
			m_replyConsumer.stop();
			m_publisher.close();
			m_connection.stop();
			m_connection.close();
			m_isStarted = false;
		}
	}
	
	/**
	 * Returns a Object[] of all active subscribers in the system. An
	 * empty array if no subscribers have responded to a ping.
	 * 
	 * @return the Object[] of active subscriber names (Strings).
	 */
	public Object[] getActiveSubscribers() {
		// When stopped this is empty, even if replies had arrived before.
		if (m_isStarted) return m_replyConsumer.getActiveSubscribers();
		
		return new Object[0];
	}
	
	/**
	 * Sets the time interval between pings of the
	 * subscribers (heart beats) in the system.
	 * 
	 * @param time between heart beats in milliseconds.
	 * @throws TLException
	 * @throws NamingException
	 * @throws JMSException
	 */
	public void setTimeIntervalToBeat(long time) throws JMSException, TLException, NamingException {
		// Stored even when stopped and used by the next start. A restart creates a new reply
		// consumer, so the active list is empty until replies arrive again.
		m_timeIntervalToBeat = time;
		if (m_isStarted) {
			stop();
			start(m_topicName);
		}
	}
	
	private void publish() throws JMSException {
		TextMessage message = m_session.createTextMessage(m_id);
		message.setJMSDeliveryMode(DeliveryMode.NON_PERSISTENT);
		// Subscribers answer only heartbeats that carry a reply-to destination.
		message.setJMSReplyTo(m_replyToTopic);
		m_publisher.publish(message);
	}

	
	//////////////////////////////////////////////////////////////////
	//
	// Inner class for sending a heartbeat to all the subscribers
	//
	//////////////////////////////////////////////////////////////////
	class HeartbeatTimerTask extends TimerTask {
		/**
		 * @see java.util.TimerTask#run()
		 */
		public void run() {
			try {
				publish();
			} catch (JMSException e) {
				// An exception escaping run() ends the timer thread, so no further beats are sent
				// until stop() and start().
				throw new JMSRuntimeException("failed on publishing a heartbeat message in the HeartbeatPublisher.", e);
			}
		}		
	}//end class HeartbeatTimerTask
}
