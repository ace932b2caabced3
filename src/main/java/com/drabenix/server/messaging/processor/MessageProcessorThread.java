package com.drabenix.server.messaging.processor;

import com.drabenix.error.TLException;
import com.drabenix.server.common.RequestStateManager;
import com.drabenix.server.session.SessionFactory;

import javax.jms.BytesMessage;

/**
 * Worker thread that processes received replication messages
 * within a system session.
 */
public class MessageProcessorThread extends Thread {

	/**
	 * Message processor for the received messages.
	 */
    private JMSMessageProcessor m_processor = new JMSMessageProcessor();
    /**
     * Non-null means a message is pending. execute() sets it and run() clears it when it takes it.
     */
    private BytesMessage m_message; 
    private boolean m_continue; 

    MessageListeningReceiver m_mlr; 
    
    /**
     * The thread is not started here. MessageProcessorThreadPool.createContent() names it, marks
     * it daemon and starts it.
     */
    public MessageProcessorThread(MessageListeningReceiver m_mlr) throws TLException{
    	super();
    	
    	m_continue = true; 
        this.m_mlr = m_mlr; 
    }
    
    public void reset() { 
        m_processor.reset(); 
    }
    
    /** 
     * Execute the operation in parallel. 
     * @param m
     */
    public void execute(BytesMessage m){
        // The message is assigned under this thread's monitor before notify(). This means
        // waitForNextMessage(), which checks it under the same monitor, cannot miss a message set
        // before it waits.
        synchronized(this) {
            this.m_message = m; 
            notify();
        }
    }
    
    /**
     * Waits only when no message is pending and the thread is not closed. An interrupt just
     * returns, and the run loop rechecks m_continue and m_message.
     */
    private synchronized void waitForNextMessage() { 
        if (this.m_message == null && m_continue) { 
            try { 
                wait(); 
            }
            catch (InterruptedException e) {
               //ignore it for now... 
            }
        }
    }

    private boolean m_isComplete = false; 
    
    /**
     * process the pending message in a system session and
     * hand this thread back to the receiver when done. 
     */
    public void run() {
        while (m_continue) {
            if (m_message != null) {
                try {
                    try { 
                        System.out.println(getName() + " startTime " + System.currentTimeMillis()); 
                        // Session setup, processing and hand-back all hold this thread's monitor.
                        // An execute() call made during processing blocks until this block ends.
                        synchronized(this) {
                            // Taken and cleared before processing, even if it fails, so the loop never
                            // processes it twice and a message assigned after the hand-back below is kept.
                            BytesMessage message = m_message;
                            m_message = null;
                            RequestStateManager.getInstance().setSession(SessionFactory.createSystemSession()); 
                            RequestStateManager.getInstance().getUserSession().enterSystemMode(); 
                            m_isComplete = m_processor.receive(message);
                            
                            System.out.println(getName() + " EndtTime " + System.currentTimeMillis()); 
                            // The thread is handed back before its system session is released
                            // in the finally block; after a failure the catch below hands it back.
                            m_mlr.makeAvailable(this);
                        }
                    }
                    catch (TLException e) {
                        e.printStackTrace(); 
                        m_mlr.makeAvailable(this);
                    }
                }
                finally {
                    try { 
                        /*
                         * 0. flag the current session for terminate... 
                         * 1. close session and unregister it...
                         * 2. set the state back to user mode an swap in the
                         *    user session. 
                         */
                        RequestStateManager.getInstance().getUserSession().flagForTermination(); 
                        // Order matters: flag the session for termination, release it, then return
                        // to user mode.
                        RequestStateManager.getInstance().getUserSession().release(); 
                        RequestStateManager.getInstance().getUserSession().returnToUserMode(); 
                    }
                    catch (TLException e) { 
                        e.printStackTrace(); 
                    }
                }
                //recheck the loop condition before waiting again
                continue;
            }
            
            waitForNextMessage(); 
        }
    }
    
    /**
     * Holds the result of the last receive(). It stays false until a message has been fully
     * processed.
     */
    public boolean isCompete() {
        return m_isComplete; 
    }
    
    public boolean isClosed() {
        return !m_continue; 
    }
    
    /**
     * Clears the flag and wakes a thread blocked in wait(), so it leaves the loop.
     */
    public void close() { 
        m_continue = false; 
        synchronized(this) {
            notify();
        }
    }
}
