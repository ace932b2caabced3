/*
 * Pairs a fixed replication status with live activity flags and exposes them to queries as a
 * sequence.
 */
package com.drabenix.server.replication.configuration;

import com.drabenix.error.TLException;
import com.drabenix.error.jmsadapter.ReplicationStatusRetrievalException;
import com.drabenix.server.dataobjects.types.ReplicationStatus;
import com.drabenix.server.messaging.JMSVendorFactory;
import com.drabenix.server.messaging.processor.MessageReceiver;
import com.drabenix.server.replication.provider.ReplicationStatusProvider;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.generic.GenericSchemaDefinition;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.ProxiedIOSequence;

public class ReplicationStatusData {

    private static final String REPLICATION_STATUS = "replication-status";
    private final ReplicationStatus m_replicationStatus;

    public ReplicationStatusData(ReplicationStatus status) {
        m_replicationStatus = status;
    }

    public ReplicationStatus getReplicationStatus() {
        return m_replicationStatus;
    }

    /**
     * Subscribers report both flags from the message receiver; otherwise processingActive stays
     * true and active is true only when replication is enabled and the vendor connection
     * validates, so a disabled non-subscriber reports active false.
     */
    public InputSequence getInputSequence(QueryRuntime runtime) throws ReplicationStatusRetrievalException {
        boolean active = false;
        boolean processingActive = true;

        if (ReplicationImpl.getInstance().isInSubscriberMode()) {
            active = MessageReceiver.getInstance().isActive();
            processingActive = MessageReceiver.getInstance().isProcessingActive();
        }
        else {
            if (ReplicationImpl.getInstance().isReplicationEnabled()) {
                try {
                    // A connection check that throws is reported as a status retrieval failure
                    // rather than as inactive.
                    active = JMSVendorFactory.getInstance().getVendor().validateConnection();
                } catch (TLException e) {
                    throw new ReplicationStatusRetrievalException(e);
                }
            }
        }

        // The flags and runtime are passed along with the status text, and the status must be
        // non-null for toString.
        return new ProxiedIOSequence(runtime, new ReplicationStatusProvider(REPLICATION_STATUS,
                m_replicationStatus.toString(), active, processingActive, runtime), (GenericSchemaDefinition) runtime.getVirtualQueriable()
                .getSchemaDefinition());
    }
}
