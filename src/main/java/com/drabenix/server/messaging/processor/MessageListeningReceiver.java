/*
 * Receives replication messages over JMS. Once started, a daemon thread waits for the server to be
 * ready and installs a system session. It then obtains a consumer JMSHandler from the replication
 * engine manager, begins it and registers this object as the handler's listener. onMessage passes
 * each BytesMessage to a worker checked out of the "mpt" MessageProcessorThreadPool, then commits
 * the handler, or rolls it back on any exception. The listening thread and onMessage coordinate
 * through this object's monitor. The thread waits until subscribing is enabled, then for the
 * notify issued at the end of each onMessage, and it stops once the server is neither subscriber
 * nor standby.
 */
package com.drabenix.server.messaging.processor;

import com.drabenix.error.PoolException;
import com.drabenix.server.Server;
import com.drabenix.server.common.RequestStateManager;
import com.drabenix.server.messaging.common.JMSConstants;
import com.drabenix.server.messaging.log.JMSLogger;
import com.drabenix.server.messaging.transport.JMSHandler;
import com.drabenix.server.messaging.transport.JMSHandlerFactory;
import com.drabenix.server.messaging.transport.ReplicationEngineManager;
import com.drabenix.server.session.SessionFactory;
import com.drabenix.util.npool.PoolFactory;

import javax.jms.BytesMessage;
import javax.jms.Message;
import javax.jms.MessageListener;

/**
 * Process messages received via JMS.
 */
public class MessageListeningReceiver implements MessageListener, Runnable
{
    private static final int RETRIES = 3;

    private BytesMessage m_message = null;
    private boolean m_subscriberEnabled = false;
    private boolean m_isStart = false;
    private JMSHandler m_handler;

    MessageProcessorThreadPool m_processorThreadPool;

    public MessageListeningReceiver()
    {
        try
        {
           // The pool is requested by the fixed name "mpt" and configured with this receiver; a
           // PoolException is only printed, leaving the field null.
           m_processorThreadPool = (MessageProcessorThreadPool) PoolFactory
                    .getInstance().createPool("mpt", MessageProcessorThreadPool.class.getName());
           m_processorThreadPool.configure(this);
        }
        catch (PoolException e)
        {
           e.printStackTrace();
        }
    }

    /**
     * Executes the start logic.
     */
    public synchronized void start()
    {
        // Testing and setting the flag under the monitor ensures at most one listening thread per
        // receiver.
        if (!m_isStart)
        {
            m_isStart = true;
            JMSLogger.getInstance().logInfo("Starting message listening receiver worker... " + this);
            Thread messageListeningThread = new Thread(this, this.getClass().getName());
            // Marked daemon so this thread does not keep the JVM running.
            messageListeningThread.setDaemon(true);
            messageListeningThread.start();
        }
    }

    public synchronized void setSubscriberEnabled()
    {
        // Notifies only on the change from false to true, waking the thread blocked in
        // waitToSubscriberEnabled().
        if (!m_subscriberEnabled)
        {
            m_subscriberEnabled =true;
            notify();
        }
    }

    /**
     * Listener method.
     * @param message
     */
    public synchronized void onMessage(Message message)
    {
        assert message instanceof BytesMessage : "expected BytesMessage instances";
        m_message = (BytesMessage) message;

        // Being synchronized, onMessage handles one message at a time per receiver; the listening
        // thread can only enter it while waiting, since wait() releases the monitor.
        try
        {
            MessageProcessorThread processMessageTH = (MessageProcessorThread) m_processorThreadPool.checkout();
            System.out.println(processMessageTH.getName() + " processing");

            processMessageTH.execute(m_message);
            processMessageTH.isCompete();

            // The handler transaction is committed after the message has gone to a worker thread; any
            // failure before this rolls back.
            m_handler.commit();
        }
        catch (Exception e)
        {
            try
            {
                // A rollback failure is only printed; either way the method goes on to wake the
                // listening thread.
                m_handler.rollback();
            }
            catch (Exception e1)
            {
                e1.printStackTrace();
            }
        }
        // Clears the message and notifies the thread blocked in waitOnNewMessageArrival().
        readyForReceiveNextMessage();
    }

    /**
     * Waits at most once per call and only while the server is not a subscriber; on a subscriber
     * server the flag is set so that later checks pass straight through.
     */
    private synchronized void waitToSubscriberEnabled()
    {
        // wait here when system is not subscriber
        if (!Server.getInstance().isSubscriber())
        {
            if (!m_subscriberEnabled)
            {
                try
                {
                    wait();
                }
                catch (InterruptedException ie)
                {
                    //do nothing
                }
            }
        }
        else
        {
            m_subscriberEnabled = true;
        }
    }

    /**
     * Excutes message listening logic
     */
    public void run()
    {
        try
        {
            // Sleep until server is ready
            sleep();

            JMSLogger.getInstance().logInfo("TigerLogic Server is ready...");

            JMSLogger.getInstance().logInfo("Message Listener Receiver Engine (MLRE) started...");

            // System session: for redo
            RequestStateManager.getInstance().setSession(SessionFactory.createSystemSession());

            ReplicationEngineManager replicationEngineManager = ReplicationEngineManager.getInstance();
            JMSHandlerFactory jmsHandlerFactory = replicationEngineManager.getJMSHandlerFactory();
            // Without a factory the thread ends before registering as a listener, so this receiver
            // then gets no messages.
            if (jmsHandlerFactory == null)
            {
                return;
            }

            m_handler = jmsHandlerFactory.getHandler(JMSConstants.CLIENT_TYPE_CONSUMER);

            m_handler.begin();
            // The handler is assigned and begun before registration, because onMessage commits or
            // rolls back m_handler as soon as a message arrives.
            m_handler.setMessageListener(this);

            int isWaitingOnTryingPeriod = 0;

              // Each pass waits for one onMessage notification, then checks whether the server
              // still receives replication.
              while (true)
            {
                  //wait if current system is not subscriber
                waitToSubscriberEnabled();

                //wait for a new message to arrive
                waitOnNewMessageArrival();

                // Leaves the loop when the server is neither subscriber nor standby, ending the
                // listening thread.
                if (!Server.getInstance().isSubscriber() && !Server.getInstance().isStandby())
                  {
                      break;
                  }
            }

              JMSLogger.getInstance().logInfo("Message Listener Receiver Engine ( MLRE ) stoped. No longer to receive messages.");

        }
        catch (Exception e)
        {
            // Any exception ends the listening thread after it is logged.
            JMSLogger.getInstance().logError("Failed on receiving and processing message for replication. " + e.getMessage());
        }
    }

    /**
     * Go to sleep until server is ready.
     */
    private void sleep()
    {
        synchronized (this)
        {
            while (!Server.getInstance().isServerReady())
            {
                try
                {
                    // The timed wait rechecks readiness at least every 3000 ms even if nothing
                    // calls notify.
                    wait(3000);
                }
                catch (InterruptedException ie)
                {
                    // ignore
                }
            }
        }
    }

    /**
     * Disable ( standby ) logic.
     */
    public synchronized void standby()
    {
        // Clearing the flag makes the next waitToSubscriberEnabled() block, unless the server then
        // reports itself a subscriber.
        m_subscriberEnabled = false;
    }

    private synchronized void waitOnNewMessageArrival()
    {
        try
        {
            // Woken by notify from readyForReceiveNextMessage() or setSubscriberEnabled(); an
            // interrupt also ends the wait.
            wait();
        }
        catch (InterruptedException ie)
        {
            //do nothing
        }
    }

    private synchronized void readyForReceiveNextMessage()
    {
        m_message = null;
        this.notify();
    }

	/**
	 * Returns a finished worker to the pool so onMessage can check it out again; a PoolException
	 * is only printed.
	 */
	protected void makeAvailable(MessageProcessorThread thread) {
		try {
			m_processorThreadPool.checkin(thread);
		} catch (PoolException e) {
			e.printStackTrace();
		}
	}

}
