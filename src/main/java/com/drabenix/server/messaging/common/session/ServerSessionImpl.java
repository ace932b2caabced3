/*
 * Wraps a JMS Session with its own worker thread, which starts in the constructor and blocks until
 * start() is called. It then runs the session's delivered messages through Session.run() and
 * checks itself back into its pool. After that it waits for the next start. The flags are guarded
 * by this object's monitor: start() and close() set them and notify the waiting worker. close()
 * also ends the loop and closes the session. The pool passed in must be a ServerSessionPoolImpl,
 * because the worker casts it to call release.
 */
package com.drabenix.server.messaging.common.session;

import com.drabenix.server.messaging.log.JMSLogger;

import javax.jms.JMSException;
import javax.jms.ServerSession;
import javax.jms.ServerSessionPool;
import javax.jms.Session;

public class ServerSessionImpl implements ServerSession, Runnable
{
       //----------------------------------------------------------------------
       //  fields - member
       //----------------------------------------------------------------------
    private ServerSessionPool m_pool;
    private Thread m_thread;

    private Session m_session;
    private boolean m_isStarted;
    private boolean m_isClosed;

           //----------------------------------------------------------------------
       //  constructors
       //----------------------------------------------------------------------
    public ServerSessionImpl(ServerSessionPool pool, Session session) {
        m_pool = pool;
        m_session = session;
        m_isStarted = false;
        m_isClosed = false;

        // The worker starts before the constructor returns, but it only blocks in wait() until
        // start() or close() changes a flag.
        m_thread = new Thread(this, ServerSessionImpl.class.getName());
        m_thread.start();
    }

    public Session getSession() {
        return m_session;
    }

    /**
     * A start made before the worker reaches wait() is not lost, because the worker tests the flag
     * before waiting.
     */
    public void start() {
        synchronized (this) {
            m_isStarted = true;
            notify();
        }
    }

    public void close() throws JMSException {
        synchronized (this) {
            m_isClosed = true;
            m_isStarted = false;
            notify();
            // The session is closed while the monitor is still held, so the worker cannot enter
            // Session.run() between the flag change and the close.
            m_session.close();
        }
    }

    public void run() {
        while (!m_isClosed) {
            // wait for the session to be started
            synchronized (this) {
                while (!m_isClosed && !m_isStarted) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                    }
                }
                // Consumes the start request, so each start() yields exactly one run before the
                // worker waits again.
                m_isStarted = false;
            }

            try {
                // run until all messages are processed
                if (!m_isClosed) {
                    // Skipped when the wait ended because of close(), but the finally block still
                    // checks the instance back into the pool.
                    m_session.run();
                }
            } finally {
                // Return this session back to the pool
                try {
                    ((ServerSessionPoolImpl)m_pool).release(this);
                } catch (JMSException jme) {
                    JMSLogger.getInstance().logError("Uncheck exception found on failure to check in a ServerSessionImpl. Cause: " + jme.getMessage());
                }
            }
        }
    }

    /**
     * Read by the pool's validateContent() to decide whether a pooled instance may be handed out
     * again.
     */
    protected boolean isClosed() {
        synchronized (this) {
            return m_isClosed;
        }
    }

    /**
     * Clears a pending start request, so an instance coming back through the pool does not run
     * again without a fresh start().
     */
    protected void reset() {
        synchronized (this) {
            if (m_isStarted) {
                m_isStarted = false;
            }
        }
    }
}
