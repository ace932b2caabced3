package com.drabenix.server.broadcast;

/**
 * This interface is the client side of the broadcast message framework. Clients
 * that want to be notified of broadcast messages must implement this interface,
 * register themselves to the appropriate broadcast Message classes, and remove
 * themselves from the notification list when necessary.
 */
public interface MessageReceiver
{

    /**
     * Handles the specified BroadcastMessage, whatever that means.
     *
     * @param message The BroadcastMessage of interest
     */
    void handleMessage(BroadcastMessage message);
}
