/*
 * Wraps a JMS topic session as the consumer side of a JMSHandler, reading from one durable
 * subscription. begin() creates the topic and the durable subscriber, and receive(),
 * receive(timeout) and the listener methods then work through that subscriber. close() shuts the
 * subscriber if it is open and then the session, while unsubscribe() removes the durable
 * subscription but keeps the session, so begin() can subscribe again. m_isSubscriberClosed records
 * whether a subscriber is open, and close(), unsubscribe() and isActive() all read it.
 */
package com.drabenix.server.messaging.transport;

import com.drabenix.error.TLException;
import com.drabenix.error.server.JmsHandlerCloseException;
import com.drabenix.error.server.JmsMessageBeginException;
import com.drabenix.error.server.JmsMessageListenerAcquiredException;
import com.drabenix.error.server.JmsMessageListenerSetException;
import com.drabenix.error.server.JmsMessageReceiveException;
import com.drabenix.server.messaging.log.JMSLogger;

import javax.jms.ConnectionMetaData;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Topic;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

/**
 * Sub Class of the JMSHandler. This class will be providing
 * consumer implementation. 
 *
 */
public class JMSConsumerHandlerImpl extends AbstractJMSHandlerImpl {

	/**
	 * Subscription name used by the three-argument constructor.
	 */
	public static final String DEFAULT_SUBSCRIPTION = "testSubscription"; 
	
	/**
	 * Durable subscriber created on begin(). 
	 */
	private TopicSubscriber m_subscriber= null;
	
	/**
	 * Name of the durable subscription. 
	 */
	private String m_subcription; 
	
	/**
	 * True from construction until begin() succeeds, and true again after unsubscribe().
	 */
	private boolean m_isSubscriberClosed; 
	
	public JMSConsumerHandlerImpl(ConnectionMetaData cmd, TopicSession session, String topicName) {
		this(cmd, session, topicName, DEFAULT_SUBSCRIPTION); 
	}

	public JMSConsumerHandlerImpl(ConnectionMetaData cmd, TopicSession session, String topicName, String subscriptionID) {
		// client type 2: consumer
		super(cmd, session, topicName, 2);
		
		m_subcription = subscriptionID;
		// Starting closed means close() before begin() skips the subscriber and closes only the
		// session.
		m_isSubscriberClosed = true; 
	}
	
	public void begin() throws JmsMessageBeginException { 
		// Repeated calls keep the existing subscriber. After unsubscribe() m_subscriber is cleared,
		// so begin() creates a new one.
		if (m_subscriber == null) {
			try {
				//create the topic and a durable subscriber on it. 
				Topic topic = createTopic();
				// A null selector takes every message, and noLocal true stops delivery of messages
				// published on this session's own connection.
				m_subscriber = m_session.createDurableSubscriber(topic, m_subcription, null, true);
				m_isSubscriberClosed = false;
			} 
			catch(TLException e) {
				JMSLogger.getInstance().logError("failed to create topic for subcriber:" + e.getMessage()); 
				throw new JmsMessageBeginException(e);
			}
			catch(JMSException e) {
				JMSLogger.getInstance().logError("failed to create new durable subcriber:" + e.getMessage()); 
				throw new JmsMessageBeginException(e);
			}
		}
	}

	public Message receive() throws JmsMessageReceiveException{
		try {
			// Blocks until a message arrives; JMS returns null if the subscriber is closed
			// meanwhile.
			return m_subscriber.receive();
		} catch (JMSException e) {
			JMSLogger.getInstance().logError("failed on receiving message from JMS services."); 
			throw new JmsMessageReceiveException(e);
		}
	}
	
	public Message receive(long timeout) throws JmsMessageReceiveException{
		try {
			// Returns null when the timeout passes with no message; under JMS a timeout of 0 waits
			// without limit.
			return m_subscriber.receive(timeout);
		} catch (JMSException e) {
			JMSLogger.getInstance().logError("failed on receiving message from JMS services."); 
			throw new JmsMessageReceiveException(e);
		}
	}
	
	public MessageListener getMessageListener() throws JmsMessageListenerAcquiredException{
		try {
			// Reads the listener from the subscriber, where setMessageListener() sets it. Before
			// begin() the session's listener is returned.
			if (m_subscriber != null) {
				return m_subscriber.getMessageListener();
			}
			return m_session.getMessageListener();
		} catch (JMSException e) {
			JMSLogger.getInstance().logError("failed get the message listener from the current session."); 
			throw new JmsMessageListenerAcquiredException(e);
		}
	}
	
	/**
	 * Before begin() there is no subscriber, so the listener is not stored anywhere.
	 */
	public void setMessageListener(MessageListener listener) throws JmsMessageListenerSetException{
		try {
			if (m_subscriber != null) {
				m_subscriber.setMessageListener(listener);
			}
		} catch (JMSException e) {
			JMSLogger.getInstance().logError("failed to set message listener in the current session."); 
			throw new JmsMessageListenerSetException(e);
		}
	}
	
	public void close() throws JmsHandlerCloseException{
		try {
			if (!m_isSubscriberClosed) { 
				m_subscriber.close();
			}
		} 
		catch (JMSException e){
			JMSLogger.getInstance().logError("Failed on closing the subcriber: " + e.getMessage()); 
			throw new JmsHandlerCloseException(e);
		}
		finally { 
			// Runs in finally so the session is closed even when closing the subscriber throws.
			super.close();
		}
	}

	public void unsubscribe(String subscriptionName) throws JmsHandlerCloseException{
		try {
			// Checked only when assertions are enabled; the stored subscription name is what gets
			// removed either way.
			assert (subscriptionName.equals(m_subcription)) : "unmatched subscription given. expected: " + m_subcription + " , given: " + subscriptionName;  

			if (!m_isSubscriberClosed) {
				// JMS refuses to remove a durable subscription while a subscriber on it is still
				// open.
				m_subscriber.close(); //close it first!
				//remove the durable subscription
				m_session.unsubscribe(m_subcription); 
				m_isSubscriberClosed = true; 
				// Clearing the reference lets the next begin() create a new subscriber.
				m_subscriber = null;
			}
		} catch (JMSException e) { 
			JMSLogger.getInstance().logError("Failed on unsubcribe the subcriber: " + e.getMessage()); 
			throw new JmsHandlerCloseException(e);
		}
	}
	
	public boolean isActive(){
		// Returns false before begin() and after unsubscribe().
		return !m_isSubscriberClosed; 
	}
}
