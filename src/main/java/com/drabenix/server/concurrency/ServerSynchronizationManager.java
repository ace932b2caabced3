package com.drabenix.server.concurrency;

import com.drabenix.server.database.concurrent.SynchronizationManager;

import javax.transaction.Synchronization;

/**
 *  The interface that clients/servers should implement if they want to keep track of transaction completions.
 *
 *  Transaction cleanup is arranged using the mechanism specified by the javax.transaction.Synchronization interface.
 *
 */
public interface ServerSynchronizationManager extends SynchronizationManager, Synchronization
{

}
