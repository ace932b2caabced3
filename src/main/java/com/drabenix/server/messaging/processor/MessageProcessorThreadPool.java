package com.drabenix.server.messaging.processor;

import com.drabenix.error.PoolException;
import com.drabenix.error.TLException;
import com.drabenix.error.pool.CreateContentException;
import com.drabenix.util.npool.BaseObjectPool;

/**
 * Pool of message processor threads.
 *
 */
public class MessageProcessorThreadPool extends BaseObjectPool {

	/**
	 * Static, so it is shared by every pool. Each new pool resets it to 0, so thread names restart
	 * at mp0.
	 */
	private static long m_count; 
    /**
     * Notifier>>
     */
    private MessageListeningReceiver m_mlr; 
    
    /**
     * Constructs a new <code>MessageProcessorThreadPool</code>.
     */
    public MessageProcessorThreadPool() {
        super();
        m_count = 0;
    }

    /**
     * Must run before the pool creates content. Threads created earlier get a null receiver.
     */
    public void configure(MessageListeningReceiver mlr) {
        m_mlr = mlr; 
        // set configuration parameters with defaults
        setMinimumCapacity(5);
        setMaximumCapacity(10);
        setMaximumContentIdleTime(50000L);
    }
    /**
     * Creates new content to be used by the instance.
     * 
     * @return  the newly created object.
     * @throws PoolException
     *          if an error occurs while creating content.
     */
    protected Object createContent() throws PoolException {
        try {
        	MessageProcessorThread builder = new MessageProcessorThread(m_mlr);
            // Names run mp0, mp1, mp2 and so on.
            builder.setName("mp" + (m_count++));
            // Daemon, so idle workers do not keep the JVM alive.
            builder.setDaemon(true); 
            // Started at once. The thread then blocks in waitForNextMessage() until execute()
            // hands it a message.
            builder.start(); 
            
            return builder;
        } 
        catch (TLException e) {
            throw new CreateContentException(e);
        }
    }

    /**
     * Does nothing; content needs no reset.
     * 
     * @param content  the content to reset.
     * @throws PoolException
     *          if an error occurs while resetting content.
     */
    protected void resetContent(Object content) throws PoolException {
    }

    /**
     * Validates content before evaluating the current reset, hold or expire
     * state.
     * 
     * @param content  the content to validate.
     * @return  true if the content is valid; false otherwise. 
     */
    protected boolean validateContent(Object content) {
        // valid unless closed
        return !((MessageProcessorThread) content).isClosed(); 
    }

    /**
     * Expires content created by the instance.
     * 
     * @param content  the content to expire.
     * @throws PoolException
     *          if an error occurs while expiring content.
     */
    protected void expireContent(Object content) throws PoolException {
        ((MessageProcessorThread) content).close(); 
    }
}
