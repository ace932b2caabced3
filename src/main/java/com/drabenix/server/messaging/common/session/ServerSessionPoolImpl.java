/*
 * Pools ServerSessionImpl objects on top of BaseObjectPool to serve as the JMS ServerSessionPool
 * for one topic connection. The pool builds each entry in createContent(): a topic session on the
 * shared connection, with its own new MessageListeningReceiver as listener, wrapped in a
 * ServerSessionImpl that starts its own worker thread. Checkout and checkin go through
 * getServerSession() and release(), which turn PoolException into JMSException. The base pool's
 * hooks close, reset and validate entries through the matching ServerSessionImpl methods.
 */
package com.drabenix.server.messaging.common.session;

import com.drabenix.error.PoolException;
import com.drabenix.error.pool.CreateContentException;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.messaging.processor.MessageListeningReceiver;
import com.drabenix.util.npool.BaseObjectPool;

import javax.jms.JMSException;
import javax.jms.ServerSession;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.TopicConnection;

public class ServerSessionPoolImpl extends BaseObjectPool implements ServerSessionPool
{
    //----------------------------------------------------------------------
    //  fields - member
    //----------------------------------------------------------------------
    private final TopicConnection m_connection;

    private final boolean m_transacted;
    private final int m_acknowledgeMode;

    /**
     * Defaults to transacted sessions with acknowledge mode 0; under JMS the acknowledge mode is
     * ignored when a session is transacted.
     */
    public ServerSessionPoolImpl(TopicConnection connection) {
        this(connection, true,
             0);
    }

    public ServerSessionPoolImpl(TopicConnection connection,
                                 boolean transacted,
                                 int acknowledgeMode) {
        m_connection = connection;
        m_transacted = transacted;
        m_acknowledgeMode = acknowledgeMode;
    }

    public ServerSession getServerSession() throws JMSException {
        try {
            return (ServerSessionImpl)checkout();
        } catch (PoolException pe) {
            // The PoolException message becomes the JMSException error code, the second
            // constructor argument, while the reason names this pool.
            throw new JMSException("Failed to check out an instance of ServerSession from the pool." + this, pe.getMessage());
        }
    }

    /**
     * Called by each ServerSessionImpl worker from its finally block after every run, so the
     * instance becomes available again.
     */
    public void release(ServerSessionImpl serverSession) throws JMSException {
        try {
            checkin(serverSession);
        } catch (PoolException pe) {
            throw new JMSException("Failed to check in an instance of ServerSession back to the pool." + this, pe.getMessage());
        }
    }

    protected Object createContent() throws PoolException {
        try {
            Session session = m_connection.createTopicSession(m_transacted, m_acknowledgeMode);
            // Every pooled session gets a separate MessageListeningReceiver, and each receiver's
            // constructor asks the pool factory for the pool named "mpt".
            session.setMessageListener(new MessageListeningReceiver());
            return new ServerSessionImpl(this, session);
        } catch (JMSException jme) {
            throw new CreateContentException(jme);
        }
    }

    /**
     * A failure to close is only logged, so expiring an entry never raises an exception out of
     * this hook.
     */
    protected void expireContent(Object content) throws PoolException {
        try {
            ((ServerSessionImpl)content).close();
        } catch (JMSException jme) {
            TraceLogMessage.error("Failed to expireContent().", jme);
        }
    }

    protected void resetContent(Object content) throws PoolException {
        ((ServerSessionImpl)content).reset();
    }

    /**
     * An entry counts as valid only until it has been closed.
     */
    protected boolean validateContent(Object content) {
        return !((ServerSessionImpl)content).isClosed();
    }
}
