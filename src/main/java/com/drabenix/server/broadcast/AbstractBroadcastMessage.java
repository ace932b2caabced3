package com.drabenix.server.broadcast;

/**
 * 
 *         This implementation of Message implements the send method, making it
 *         easy for concrete implementations derived from here.
 */

public abstract class AbstractBroadcastMessage implements BroadcastMessage
{
    protected MessageType m_messageType;

    public AbstractBroadcastMessage(MessageType messageType)
    {
        m_messageType = messageType;
    }

    public MessageType getMessageType()
    {
        return m_messageType;
    }

    public void send()
    {
        // Holding this message's lock while broadcast takes the Broadcaster lock makes sends of
        // the same instance run one at a time.
        synchronized (this)
        {
            Broadcaster.getInstance();

            Broadcaster.broadcast(this);
        }
    }
}
