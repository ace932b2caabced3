/*
 * Declares the replication operations the server exposes: reading and changing the node's recovery
 * role, switching replication on and off, replaying a redo log named by URI, setting and reading
 * the publisher-subscriber relationship, measuring message latency, and loading or reading the
 * configuration. Status and role come back as plain data objects, while
 * getReplicationConfiguration returns a query input sequence.
 */
package com.drabenix.server.replication.configuration;

import com.drabenix.error.TLException;
import com.drabenix.error.jmsadapter.DisableReplicationException;
import com.drabenix.error.jmsadapter.EnableReplicationException;
import com.drabenix.error.jmsadapter.ReplicationConfigurationWriteException;
import com.drabenix.error.jmsadapter.UnableToTransitionReplicationStateException;
import com.drabenix.error.server.RedologProcessingException;
import com.drabenix.server.dataobjects.replication.ReplicationConfiguration;
import com.drabenix.server.dataobjects.types.RecoveryRole;
import com.drabenix.server.replication.relationship.PublisherSubscriberRelationship;
import com.drabenix.server.replication.relationship.TLServerRelationship;
import com.drabenix.xml.types.XSAnyURI;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.InputSequence;

import java.io.InputStream;

public interface Replication {

    public ReplicationStatusData getReplicationStatusData();

    /**
     * Declares separate failures for writing the configuration and for the state transition, so
     * callers can tell a persistence error from a failed transition.
     */
    public void setReplicationRole(RecoveryRole role) throws ReplicationConfigurationWriteException, UnableToTransitionReplicationStateException;

    public ReplicationRoleData getReplicationRoleData();

    public boolean enableReplication(QueryRuntime runtime) throws EnableReplicationException;

    public boolean disableReplication(QueryRuntime runtime) throws DisableReplicationException;

    public boolean processRedoLog(QueryRuntime runtime, XSAnyURI logFileURI) throws RedologProcessingException;

    public ReplicationConfiguration getReplicationConfigurationData();

    public boolean setRelationship(QueryRuntime runtime, TLServerRelationship relationship) throws TLException;

    public PublisherSubscriberRelationship getRelationship() throws TLException;

    public MessageLatency getLatency() throws TLException;

    /**
     * Takes the configuration as a raw stream rather than a parsed object.
     */
    public boolean configureReplication(QueryRuntime runtime, InputStream configurationFile) throws TLException;

    public InputSequence getReplicationConfiguration(QueryRuntime runtime) throws TLException;

}
