package com.drabenix.server.broadcast;

/**
 * This interface is part of the implementation of the Observer pattern. This
 * pattern is used to notify separate subsystems of specific
 * Database/Collection/Transaction related events.
 */
public interface BroadcastMessage
{

    /**
     * Returns the message type associated with this BroadcastMessage.
     *
     * @return The message type
     */
    MessageType getMessageType();

    /**
     * Broadcasts this message. This is a blocking method.
     */
    void send();
}
