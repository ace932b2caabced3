/*
 * Builds a replication resource provider over the redo log: construction throws
 * RedologNotUpToDateException unless the redo log handler is enabled, and otherwise hands the new
 * instance and the server runtime to RedoLogManager.processResourceProvider.
 */
package com.drabenix.server.replication.redo;

import com.drabenix.error.TLException;
import com.drabenix.error.jmsadapter.RedologNotUpToDateException;
import com.drabenix.server.replication.AbstractReplicationResourceProvider;
import com.drabenix.server.xquery.ServerRuntime;

public class RedoImageProvider extends AbstractReplicationResourceProvider {

    public RedoImageProvider() throws TLException {
        super();
        if(!RedoLogManager.getInstance().getRedoLog().getRedoLogHandler().isEnabled()) {
            throw new RedologNotUpToDateException();
        }
        RedoLogManager.getInstance().processResourceProvider(ServerRuntime.getInstance(), this);
    }
}
