/*
 * Matches any of a non-empty array of member types, so registering a receiver under it adds that
 * receiver to the list of each root type it holds.
 */
package com.drabenix.server.broadcast;

/**
 * 
 * CompositeMessageType allows aggregate MessageReceivers to be notified on more
 * than one type of BroadcastMessage.
 */

public class CompositeMessageType extends MessageType
{
    protected MessageType[] m_messageTypeA;

    public CompositeMessageType(MessageType[] messageTypeArray)
    {
        assert messageTypeArray != null;
        assert messageTypeArray.length > 0;

        m_messageTypeA = messageTypeArray;
    }

    public boolean equals(Object other)
    {
        MessageType otherMessageType = (MessageType) other;

        boolean rc = false;

        // Stops at the first member the other type reports equal; other must be a MessageType or
        // the cast throws.
        for (int i = 0; !rc && i < m_messageTypeA.length; i++)
        {
            rc = otherMessageType.equals(m_messageTypeA[i]);
        }

        return rc;
    }
}
