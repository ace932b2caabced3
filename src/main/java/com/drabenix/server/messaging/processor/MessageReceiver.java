package com.drabenix.server.messaging.processor;

import com.drabenix.error.TLException;
import com.drabenix.error.server.JmsMessageReceiveException;
import com.drabenix.error.server.JmsMessageRollbackException;
import com.drabenix.server.Server;
import com.drabenix.server.common.RequestStateManager;
import com.drabenix.server.dataobjects.types.RecoveryRole;
import com.drabenix.server.messaging.common.JMSConstants;
import com.drabenix.server.messaging.log.JMSLogger;
import com.drabenix.server.messaging.transport.JMSHandler;
import com.drabenix.server.messaging.transport.ReplicationEngineManager;
import com.drabenix.server.replication.configuration.ReplicationImpl;
import com.drabenix.server.replication.reception.ReceptionLog;
import com.drabenix.server.replication.redo.RedoLogManager;
import com.drabenix.server.session.Session;
import com.drabenix.server.session.SessionFactory;
import com.drabenix.server.xquery.ServerRuntime;

import javax.jms.BytesMessage;
import javax.jms.Message;

/**
 * 1. Receiving messages
 * 2. unwrapping the messages and handover to Message payload 
 * 
 */
public class MessageReceiver {

	/* global static instance */
	private static final MessageReceiver INSTANCE = new MessageReceiver(); 
	
	/**
	 * m_isActive and m_isProcessing gate both start() and waitToSubscriberEnabled(). m_isActive
	 * starts false, so the first start() launches a consumer.
	 */
	private boolean m_isActive = false;
	private boolean m_isProcessing = true;
	private boolean m_isSubscriberEnabled = false;
	private boolean m_isSwitchingOverToPublisher = false;
	private Thread m_consumer = null;
	
	private MessageReceiver() { 
		// no-args constructor: made private
		m_isProcessing = true; 
	}
	
	/**
	 * returns if the receiver is generating new messages.
	 * @return true if active; otherwise false. 
	 */
	public boolean isActive(){
	    return m_isActive; 
	}
	
	/**
	 * returns if the receiver is processing messages.
	 * @return true if processing; otherwise false. 
	 */
	public boolean isProcessingActive(){
	    return m_isProcessing; 
	}
	
	/**
	 * Returns the active instance of this object.
	 * 
	 * @return the active instance of this object.
	 */
	public static MessageReceiver getInstance() {
		return INSTANCE;
	}
	
	/**
	 * Starts the receiving thread if the receiver is not active or not processing.
	 * @throws TLException
	 */
	public synchronized void start() throws TLException{
	    // A call made while either flag is false starts a consumer thread unless one is still running.
	    if ((!m_isActive || !m_isProcessing) && (m_consumer == null || !m_consumer.isAlive())) { 
	        Thread t = new Thread(new MessageConsumable(), this.getClass().getName()); 
	        t.setDaemon(true);
	        m_consumer = t;
	        t.start(); 
	    }
	}
	
	/**
	 * place the MessageReceivers in Standby mode.
	 */
	public synchronized void standby(){
	    // Clearing these flags makes the consumer block in waitToSubscriberEnabled() on its next
	    // pass, until setSubscriberEnabled() runs.
	    if (m_isActive) { 
	        m_isActive = false; 
	    }
	    
	    if (m_isSubscriberEnabled){ 
	        m_isSubscriberEnabled = false; 
	    }
	}
	
	/**
	 * Sets both flags before notify(), so the woken consumer can go on to receive.
	 */
	public synchronized void setSubscriberEnabled(){
		if (!m_isSubscriberEnabled) {
			m_isSubscriberEnabled = true;
			m_isActive = true;
			notify();
		}
	}
	
	public void setStateToSwitchoverToPublisher() {
	    if (!m_isSwitchingOverToPublisher) { 
		m_isSwitchingOverToPublisher = true; 
	    }
	}
	
	public boolean isSwitchingOver() { 
	    return m_isSwitchingOverToPublisher; 
	}
	
	/**
	 * check if message reciever contains errors. 
	 */
	public boolean containsErrors(){
	    // A receiver in standby also counts as containing errors, since m_isActive is false then.
	    return (!m_isActive || !m_isProcessing); 
	}
	
	private synchronized void waitToSubscriberEnabled(){
		// Waits until the subscriber is enabled, active and processing. Any other wakeup waits
		// again.
		while (!m_isSubscriberEnabled || !m_isActive  || !m_isProcessing ) { 
			try {
				wait();
			}
			catch(InterruptedException e) {}
		}
	}
	
	/**
	 * Resync the replication queue.
	 */
	public synchronized void resync() throws TLException{
	    // Only acts after a failure has cleared m_isProcessing. It wakes the consumer blocked in
	    // waitToSubscriberEnabled(), or starts a new one when the consumer thread has ended.
	    if (!m_isProcessing){
	        m_isProcessing = true; 
	        notify(); 
	        JMSLogger.getInstance().logError("Resync replication connection"); 
	        start();
	    }
	}
	
	/**
	 * A listening engine that based on the topic. The Engine will
	 * be waiting for message and a designated Message Handler will
	 * do the real work. 
	 *
	 */
	private class MessageConsumable implements Runnable {
		
		/**
		 * Receive timeout in ms. A timeout yields null, and only then does the loop check for a
		 * switchover to publisher.
		 */
		private static final int DEFAULT_RECEIVE_TIMEOUT = 3500; 

		/**
		 * Data processor for processing JMS message related work. 
		 */
		private JMSMessageProcessor m_processor = new JMSMessageProcessor(); 
		  
		public MessageConsumable() throws TLException{
		}
		
		public void run() {
			Session userSession = null, systemSession = null; 
			
			try {
				// Blocks until the server reports ready, checking every 3 s.
				sleep();
				
				/*
				 * the unit of work here is to do a:
				 * 1. external call to external JMS
				 */
				JMSLogger.getInstance().logInfo("Server is ready...");
				JMSLogger.getInstance().logInfo("Message Receiver Engine started. Begin to receive messages..."); 
				
				
				/*
				 * register system session(for processing replication).
				 */
				userSession = RequestStateManager.getInstance().getUserSession(); 
				JMSHandler messageHandler;
				//get new transient session.
				try {
					// The system session is installed only while the handler is created and begun.
					// The finally block restores the user session and releases the system one.
					systemSession = SessionFactory.createSystemSession(); 
					RequestStateManager.getInstance().setSession(systemSession); 

					//get start off with the consumer handler.
					messageHandler = ReplicationEngineManager.getInstance().getJMSHandlerFactory().getHandler(JMSConstants.CLIENT_TYPE_CONSUMER);
					// For the consumer handler this creates the durable subscriber.
					messageHandler.begin(); 
					
					// Set only after begin() succeeds. If begin() fails, m_isActive stays false
					// and start() can launch a new consumer.
					m_isActive = true;
					m_isProcessing = true;
					m_isSubscriberEnabled = true; 
					
					//if standby mode is in use... 
					if (ReplicationImpl.getInstance().isInStandByMode()){
					    // Runs after the flags are set so that standby() can clear them again.
					    standby(); 
					}
				}
				finally { 
					//swap back.
					if (userSession != null) {
					    RequestStateManager.getInstance().setSession(userSession);
					}
					
					if (systemSession != null) { 
						systemSession.flagForTermination(); 
						systemSession.release();
					}
				}

				/*
				 * process: continuously loop the message receiving until message close. 
				 *    <<catch the exception if any>>
				 *    <<if there's an error do a log and continue the waiting>>
				 */
                do {
                    long startTime = System.currentTimeMillis(); 
                    
                    //waiting or kick start.
                    waitToSubscriberEnabled(); 
                    
                    // Returns null after 3500 ms with no message.
                    Message m = messageHandler.receive(DEFAULT_RECEIVE_TIMEOUT); 
                    assert m == null || m instanceof BytesMessage: "Invalid message.";
                    
                    if (m != null) {
                    		try {
                    			boolean isComplete = false; 
                    			// receive() returns false until the last part of a message has
                    			// been processed. Each part is committed before blocking, with no
                    			// timeout, for the next one.
                    			do {
                            isComplete = m_processor.receive((BytesMessage) m);
                            if (!isComplete){
                                    messageHandler.commit();
                                    m = messageHandler.receive();
                            }
                    			}
                    			while(!isComplete);
                    			
                    			//buffering mechanism.
                    			messageHandler.commit();
                    		} 
                        catch (TLException e){
                                //roll back upon any failure and log...
                                m_isProcessing = false; 
                                // With m_isProcessing false, the next waitToSubscriberEnabled()
                                // blocks until resync(). If rollback itself fails, the exception
                                // leaves the loop and is handled by the outer
                                // JmsMessageRollbackException catch.
                                messageHandler.rollback(); 
                                JMSLogger.getInstance().logError("Failed on receiving and processing message for replication. " + e.getMessage());
                        }
                    }
                    else {
                        if (m_isSwitchingOverToPublisher) { 
                            // The current session is saved so it can be restored after the
                            // replication session is used.
                            Session exSession = RequestStateManager.getInstance().getUserSession();
                            
                            /** 
                             * pose as an transient replication session (registered 
                             * session) such that it currently is in system mode
                             * as when the current PE is not yet a publisher, the 
                             * default behavior on session makes the owing session
                             * behave in the user mode (not for this case).
                             */
                            RequestStateManager.getInstance().setSession(SessionFactory.createReplicationSession()); 
                            // The last processed id is read before the role change, then handed to
                            // RedoLogManager after replication is re-enabled as publisher.
                            try {
                                //obtain last disk message
                                long lastDiskMsgId = ReceptionLog.getInstance().getLastProcessedId();
                                
                                ReplicationImpl.getInstance().disableReplication(ServerRuntime.getInstance()); 
                                ReplicationImpl.getInstance().setReplicationRole(RecoveryRole.PUBLISHER);
                                ReplicationImpl.getInstance().enableReplication(ServerRuntime.getInstance()); 
                                
                                /* also set lastProcessedId as the
                                 * RedoLogManager's message id. 
                                 */
                                RedoLogManager.getInstance().setMessageId(lastDiskMsgId);
                                
                                // Cleared only when the switchover succeeds. With
                                // m_isSubscriberEnabled false, the next waitToSubscriberEnabled()
                                // blocks.
                                m_isSwitchingOverToPublisher = false;
                                m_isSubscriberEnabled = false;
                            } 
                            finally {
                                //release the replication session and swap back.
                                RequestStateManager.getInstance().getUserSession().flagForTermination();
                                // Releases the replication session installed above, before the
                                // saved session is swapped back in.
                                RequestStateManager.getInstance().getUserSession().release();
                                
                                if (exSession != null) {
                                    RequestStateManager.getInstance().setSession(exSession);
                                }
                            }
                        }
                    }
                    
                    // Prints elapsed ms for one pass, including time spent waiting and receiving.
                    System.out.println(System.currentTimeMillis() - startTime); 
                    
                }
                while (Server.isSubscriber() || Server.isStandby()); 
                // Reached once the server is neither subscriber nor standby.
                m_isActive = false;
                
                JMSLogger.getInstance().logInfo("Message Receiver Engine stopped."); 
			} 
			catch (JmsMessageReceiveException e){
				//log reception error
				m_isActive = false; 
				JMSLogger.getInstance().logError("Failed on receiving and processing message for replication. " + e.getMessage());
			}
			catch (JmsMessageRollbackException e) { 
				// Both flags end up false and this thread exits, so a later start() launches a new
				// consumer.
				m_isActive = false; 
				m_isProcessing = false; 

				JMSLogger.getInstance().logFatal("Replicaiton will be halted. A resync may be in order as the message" +
												"failed to roll back to the JMS during a failure: " + e.getMessage()); 
			}
			catch (Exception e) {
				//need to mark it as failed. 
				m_isProcessing = false; 
				// Both flags are cleared here, so a later start() launches a new consumer.
				m_isActive = false;
				JMSLogger.getInstance().logError("Failed on receiving and processing message for replication. " + e.getMessage()); 
			}
		}
		
		private void sleep() { 
	        // Nothing notifies this object, so wait(3000) acts as a 3 s poll of isServerReady().
	        synchronized(this){
	        	while (!Server.getInstance().isServerReady()) {
		            try {
		                wait(3000); 
		            } catch (InterruptedException e) {
		            }
	        	} //end of the loop waiting.
	        }
		}
	}
}
