package com.drabenix.server;

/**
 * Lifecycle contract for starting and shutting down a server and reporting whether it has been
 * started.
 */
public interface SystemStartup {

    public abstract void startServer();

    public abstract void shutdownServer();
    
    public abstract boolean hasServerBeenStarted();
}
