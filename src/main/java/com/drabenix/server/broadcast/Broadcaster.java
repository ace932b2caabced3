package com.drabenix.server.broadcast;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Static registry from each root MessageType to the receivers listening for it. Every read and
 * write goes through the m_broadcaster lock.
 */
public class Broadcaster
{
    /**
     * Map where the key is the receiver MessageType and the Value is a List of
     * MessageReceivers to notify when a message matching the MessageType
     * arrives.
     */

    protected static Map m_receiverMap =
        new TreeMap(new MessageTypeComparator());

    /**
     * Built at class load. The constructor seeds one empty receiver list per root MessageType, so
     * only those types can ever gain receivers.
     */
    protected static Broadcaster m_broadcaster = new Broadcaster();

    protected Broadcaster()
    {
        MessageType[] messageTypeArray = MessageType.getMessageTypeArray();

        for (int i = 0; i < messageTypeArray.length; i++)
        {
            m_receiverMap.put(messageTypeArray[i], new ArrayList());
        }
    }

    public static Broadcaster getInstance()
    {
        return m_broadcaster;
    }

    /**
     * Static method to broadcast a BroadcastMessage. MessageReceivers
     * associated with the BroadcastMessage will be notified provided they are
     * subscribed correctly.
     * 
     * @param message 
     *            The message to be broadcast
     */
    public static void broadcast(BroadcastMessage message)
    {
        synchronized (m_broadcaster)
        {
            Iterator iterator = m_receiverMap.keySet().iterator();

            while (iterator.hasNext())
            {
                MessageType messageType = (MessageType) iterator.next();

                // Keys are matched with equals. A message whose type is a CompositeMessageType
                // equals each of its member types and reaches every matching list.
                if (message.getMessageType().equals(messageType))
                {
                    List receiverList = (List) m_receiverMap.get(messageType);

                    // Receivers run on the caller's thread with the Broadcaster lock held, so send
                    // blocks until every handler returns.
                    for (Object receiver : receiverList)
                    {
                        MessageReceiver messageReceiver =
                            (MessageReceiver) receiver;

                        messageReceiver.handleMessage(message);
                    }
                }
            }
        }
    }

    /**
     * Static method to add a MessageReceiver to this Broadcaster's list of
     * MessageReceivers.
     * 
     * @param receiver 
     *            The MessageReceiver to add to Broadcaster's MessageReceiver
     *            list
     * @param messageType 
     *            The MessageType to associate with the specified
     *            MessageReceiver
     */
    public static void registerReceiver(MessageReceiver receiver,
        MessageType messageType)
    {
        synchronized (m_broadcaster)
        {
            Iterator iterator = m_receiverMap.keySet().iterator();

            while (iterator.hasNext())
            {
                MessageType encounteredMessageType =
                    (MessageType) iterator.next();

                // A CompositeMessageType equals each member type, so one receiver can be added to
                // several lists. A type matching no key registers nothing.
                if (messageType.equals(encounteredMessageType))
                {
                    ((ArrayList) m_receiverMap.get(encounteredMessageType))
                        .add(receiver);
                }
            }
        }
    }

    /**
     * Static method to remove a MessageReceiver from the Broadcaster's list of
     * MessageReceivers.
     * 
     * @param receiver 
     *            The MessageReceiver to remove
     */
    public static void removeReceiver(MessageReceiver receiver)
    {
        synchronized (m_broadcaster)
        {
            Iterator iterator = m_receiverMap.keySet().iterator();

            boolean removed = false;

            while (iterator.hasNext())
            {
                MessageType messageType = (MessageType) iterator.next();

                // Checks every list, since a composite registration may have placed the receiver
                // in more than one.
                removed |=
                    ((List) m_receiverMap.get(messageType)).remove(receiver);
            }

            // With assertions enabled, this fails when the receiver was not registered under any
            // type.
            assert removed != false;
        }
    }

    /**
     * Comparator to determine if two MessageTypes are the same.
     */
    protected static class MessageTypeComparator implements Comparator
    {

        /**
         * Returns 1 if the hash code of the first MessageType is greater, 0 if
         * the two MessageTypes are equal, and -1 otherwise.
         * 
         * @return 0, 1 or -1
         */
        public int compare(Object m1, Object m2)
        {
            /*
             * MessageTypes are arbitrary; receiving MessageReceivers want to
             * know if broadcast MessageTypes match their MessageTypes, so they
             * are interested in equality, not less-than/greater-than
             */

            int rc = -1;

            if (m1.hashCode() > m2.hashCode())
            {
                rc = 1;
            }
            else if (m1.equals(m2))
            {
                rc = 0;
            }

            return rc;
        }
    }
}
