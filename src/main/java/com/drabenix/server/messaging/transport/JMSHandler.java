package com.drabenix.server.messaging.transport;

import com.drabenix.error.server.JmsHandlerCloseException;
import com.drabenix.error.server.JmsMessageBeginException;
import com.drabenix.error.server.JmsMessageCommitException;
import com.drabenix.error.server.JmsMessageCreateException;
import com.drabenix.error.server.JmsMessageDeliveryException;
import com.drabenix.error.server.JmsMessageListenerAcquiredException;
import com.drabenix.error.server.JmsMessageListenerSetException;
import com.drabenix.error.server.JmsMessageReceiveException;
import com.drabenix.error.server.JmsMessageRollbackException;

import javax.jms.BytesMessage;
import javax.jms.ConnectionMetaData;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.StreamMessage;

/**
 * <ol> 
 *  <li> JMSHandler defines abstraction of a message integration 
 * built over JMS API. </li>
 * <li> This interface exposes the essential message operations 
 * that should be implemented by any client classes set over JMS. </li>
 * </ol>
 * 
 */
public interface JMSHandler {

	/**
	 * Send operation, if any
	 * 
	 * @throws JmsMessageDeliveryException 
	 */
	public void send(Message m) throws JmsMessageDeliveryException;
	
	/**
	 * Receiver operation if any
	 * 
	 * @throws JmsMessageReceiveException 
	 */
	public Message receive() throws JmsMessageReceiveException;
	
	/**
	 * Receiver operation if any
	 * 
	 * @throws JmsMessageReceiveException 
	 */
	public Message receive(long timeout) throws JmsMessageReceiveException;
	
	/**
	 * Creates a message for sending. The base implementation throws UnsupportedOperationException
	 * unless a subclass overrides it.
	 */
	public BytesMessage createBytesMessage() throws JmsMessageCreateException; 
	
	/**
	 * Same rule as createBytesMessage(): the base implementation throws unless overridden.
	 */
	public StreamMessage createStreamMessage() throws JmsMessageCreateException; 
	
	/**
	 * <b> After a MessageHandler instance is constructed, begin() 
	 * prepares it for use. </b> 
	 * 
	 * @throws JmsMessageBeginException
	 */
	public void begin() throws JmsMessageBeginException;
	
	/**
	 * Synchronous commit operation if the transaction is involved. 
	 * 
	 * @throws JmsMessageCommitException 
	 */
	public void commit() throws JmsMessageCommitException;
	
	/**
	 * Synchronous roll back if the transaction is used. 
	 * @throws JmsMessageRollbackException 
	 */
	public void rollback() throws JmsMessageRollbackException;
	
	/**
	 * clean up operation on close invocation
	 * 
	 * @throws JmsHandlerCloseException 
	 */
	public void close() throws JmsHandlerCloseException;
	
	/**
	 * unsubscribe
	 * 
	 * @param subscriptionName
	 * @throws JmsHandlerCloseException 
	 */
	public void unsubscribe(String subscriptionName) throws JmsHandlerCloseException;
	
	/**
	 * get the connection meta data 
	 * 
	 * @return
	 */
	public ConnectionMetaData getMetaData(); 

	/**
	 * 
	 * @return
	 * @throws JmsMessageListenerAcquiredException 
	 */
	public MessageListener getMessageListener() throws JmsMessageListenerAcquiredException; 
	
	/**
	 * 
	 * @param listener
	 * @throws JmsMessageListenerSetException 
	 */
	public void setMessageListener(MessageListener listener) throws JmsMessageListenerSetException; 
	
	/**
	 * determining if a <code> JMSHandler <code> is considered active
	 * @return true if the JMSHanlder is active; otherwise false.
	 */
	public boolean isActive(); 
	
}
