/*
 * Carries a node's recovery role, which can be replaced after construction, and exposes it to
 * queries as a one-value sequence.
 */
package com.drabenix.server.replication.configuration;

import com.drabenix.server.dataobjects.types.RecoveryRole;
import com.drabenix.server.replication.provider.DefaultReplicationProvider;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.generic.GenericSchemaDefinition;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.ProxiedIOSequence;

public class ReplicationRoleData {

    private static final String REPLICATION_ROLE = "replication-role";
    private RecoveryRole m_recoveryRole;

    public ReplicationRoleData(RecoveryRole role) {
        m_recoveryRole = role;
    }

    public void setRecoveryRole(RecoveryRole role) {
        m_recoveryRole = role;
    }

    public RecoveryRole getRecoveryRole() {
        return m_recoveryRole;
    }

    /**
     * Publishes the role's toString value under the name replication-role using the runtime's
     * schema definition, so the role must be non-null here.
     */
    public InputSequence getInputSequence(QueryRuntime runtime) {
        return new ProxiedIOSequence(runtime, new DefaultReplicationProvider(REPLICATION_ROLE, m_recoveryRole.toString()), (GenericSchemaDefinition) runtime.getVirtualQueriable().getSchemaDefinition());
    }
}
