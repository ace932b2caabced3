/*
 * A SystemException with a fixed message saying that the server is shutting down and its services
 * are unavailable.
 */
package com.drabenix.server.transaction.exceptions;

import javax.transaction.SystemException;

public class ServerShuttingDownException extends SystemException
{
    public ServerShuttingDownException() {
        super("The server is in shutting down process. All services are " +
        		"now unavailable.");
    }
}
