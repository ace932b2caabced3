/*
 * Replays an adapter redo entry by deploying or undeploying the adapter whose id is named in the
 * header. Any other operation type is reported as an UnableToProcessRedoException that carries the
 * type.
 */
package com.drabenix.server.replication.redo.processor;

import com.drabenix.error.TLException;
import com.drabenix.error.jmsadapter.UnableToProcessRedoException;
import com.drabenix.server.admin.TLSAdministrative;
import com.drabenix.server.names.CollectionId;
import com.drabenix.server.names.DocumentId;
import com.drabenix.server.replication.redo.RedoConstants;
import com.drabenix.server.replication.redo.header.AdapterRedoHeader;
import com.drabenix.xquery.QueryRuntime;

public class AdapterRedoLogProcessor extends AbstractRedoLogProcessor {
    private AdapterRedoHeader m_redoHeader;

    public AdapterRedoLogProcessor(AdapterRedoHeader entryHeader) {
        super(null, entryHeader);
        // Kept with its subclass type so execute can read the adapter id without a cast.
        m_redoHeader = entryHeader;
    }

    public void execute(QueryRuntime queryRuntime) throws TLException {
        String id = m_redoHeader.getAdapterId();
        switch (m_redoHeader.getOperationType()) {
            case RedoConstants.DEPLOY_ADAPTER: // deploy
                // Deploy takes a document id in the adapter collection, while undeploy takes the
                // bare adapter id.
                new TLSAdministrative().deployAdapter(new DocumentId(CollectionId.ADAPTER_COLLECTION, id));
                break;
            case RedoConstants.UNDEPLOY_ADAPTER: // undeploy
                new TLSAdministrative().undeployAdapter(id);
                break;
            default:
                // The unknown operation type is passed to the exception as its only argument, in
                // string form.
                UnableToProcessRedoException exception = new UnableToProcessRedoException();
                exception.setArguments(String.valueOf(m_redoHeader.getOperationType()));
                throw exception;
        }
    }
}
