/*
 * Routes replication administrative commands to the replication subsystem, mostly by handing each
 * call to the ReplicationImpl singleton and returning its result, or its data as an InputSequence
 * for the caller's QueryRuntime. Some methods add a step of their own: role names are parsed into
 * RecoveryRole values, a redo-log location is parsed into a URI, and a configuration sequence is
 * serialized into a stream before it is handed over. Resync checks the current role and the
 * message receiver's state before it runs a recovery. Relationship and metrics reads wrap
 * providers in proxied sequences, and the client-id writer appends to a caller's OutputSequence.
 */
package com.drabenix.server.admin;

import com.drabenix.error.TLException;
import com.drabenix.error.jmsadapter.DisableReplicationException;
import com.drabenix.error.jmsadapter.EnableReplicationException;
import com.drabenix.error.jmsadapter.ResyncFailedServerNotSubscriberException;
import com.drabenix.error.jmsadapter.SetReplicationRoleException;
import com.drabenix.error.server.RedologUriException;
import com.drabenix.server.Server;
import com.drabenix.server.backup.BackupImageProvider;
import com.drabenix.server.dataobjects.types.RecoveryRole;
import com.drabenix.server.messaging.processor.MessageReceiver;
import com.drabenix.server.replication.SubscriberRecoverer;
import com.drabenix.server.replication.configuration.ReplicationImpl;
import com.drabenix.server.replication.provider.MetricsProvider;
import com.drabenix.server.replication.provider.RelationshipProvider;
import com.drabenix.server.replication.redo.RedoImageProvider;
import com.drabenix.server.replication.redo.RedoLogManager;
import com.drabenix.server.replication.relationship.PublisherSubscriberRelationship;
import com.drabenix.server.replication.relationship.TLServerRelationship;
import com.drabenix.server.xquery.ServerRuntime;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.generic.GenericSchemaDefinition;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.InputSequenceStream;
import com.drabenix.xquery.io.ProxiedIOSequence;
import com.drabenix.xquery.io.QueryIOException;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * The class <code>ReplicationAdministrative</code> provides the methods and possibly orchestrates interactions to support replication administrative
 * commands from the various protocols. The source of the commands may come from the XQAP protocol, the GUI or the xquery:administrative XQuery commands.
 * This class is expected to stay removed from the level of any protocol and request prescanning that may be inherent to any of the protocols including
 * JDBC, ODBC or XQAP.
 * 
 * 
 */

public class ReplicationAdministrative
{
    /**
     * Created eagerly when the class loads; the private constructor keeps this the only instance,
     * although every other method is static and can be called without it.
     */
    private static ReplicationAdministrative INSTANCE = new ReplicationAdministrative();

    private ReplicationAdministrative()
    {
    	 // Singleton
    }

    
    public static ReplicationAdministrative getInstance()
    {
    	return INSTANCE;
    }
    
    
    public static InputSequence getReplicationStatus(QueryRuntime runtime) throws TLException
    {
    	return ReplicationImpl.getInstance().getReplicationStatusData().getInputSequence(runtime);
    }
    
    
    public static void setReplicationRole (String role) throws TLException
    {
    	try
    	{
            // Any IllegalArgumentException raised in this block, whether from parsing the name or
            // from setting the role, is reported below as a SetReplicationRoleException that
            // carries the role string as given.
            ReplicationImpl.getInstance().setReplicationRole(RecoveryRole.valueOf(role));
    	}
    	catch (IllegalArgumentException e)
    	{
    		SetReplicationRoleException exc = new SetReplicationRoleException();
    		exc.setArguments(role);
    		throw exc;
    	}
    }
    
    
    public static InputSequence getReplicationRole(QueryRuntime runtime)
    {
    	return ReplicationImpl.getInstance().getReplicationRoleData().getInputSequence(runtime);
    }
    
    
    public static boolean resyncReplication() throws TLException
    {
    	// Resyncing replication only applies to a SUBSCRIBER (RecoveryRole.SUBSCRIBER_TYPE)
    	int roletype = ReplicationImpl.getInstance().getReplicationRoleData().getRecoveryRole().getType();
    	// Only a subscriber may resync; any other role falls through to the exception in the else
    	// branch.
    	if (roletype == RecoveryRole.SUBSCRIBER_TYPE)
    	{
    		// Recovery and resync run only while the receiver is not already processing, so a
    		// second call during active processing does no new work.
    		if (MessageReceiver.getInstance().isProcessingActive() == false)
    		{
        		SubscriberRecoverer sr = new SubscriberRecoverer();
        		sr.recover();
        		MessageReceiver.getInstance().resync();
    		}
    		// The result is the receiver's active state whether or not recovery ran just above.
    		return MessageReceiver.getInstance().isActive();
    	}
    	else
    	{
    		throw new ResyncFailedServerNotSubscriberException();
    	}
    }
    
    
    public static boolean enableReplication (QueryRuntime text) throws EnableReplicationException, TLException
    {
    	ReplicationImpl.getInstance().enableReplication(text);
    	// The result is true whenever no exception is thrown; failures reach the caller only as
    	// exceptions.
    	return true;
    }
    
    
    public static boolean disableReplication (QueryRuntime text) throws DisableReplicationException
    {
    	ReplicationImpl.getInstance().disableReplication(text);
    	// As with enabling, true is returned whenever no exception is thrown.
    	return true;
    }
    
    
    public static void processRedoLog (String uriString) throws TLException
    {
        try
        {
           // The string must parse as a URI; a syntax error becomes a RedologUriException, and the
           // redo log is processed with the server runtime, not a caller's runtime.
           RedoLogManager.getInstance().process(ServerRuntime.getInstance(), new URI(uriString));
        }
        catch (URISyntaxException e)
        {
           throw new RedologUriException();
        }
    }
    
    
    public static InputSequence retrieveRedologFile() throws TLException
    {
    	// A new provider is built on each call, so each call returns its own sequence.
    	RedoImageProvider provider = new RedoImageProvider();
    	return provider.getInputSequence();
    }
    
    
    public static InputSequence retrieveBackupFile (QueryRuntime runtime, CharArrayReference reference) throws TLException
    {
    	BackupImageProvider provider = new BackupImageProvider(runtime, reference);
    	return provider.getInputSequence();
    }
    
    
    public static InputSequence getRelationship (QueryRuntime runtime) throws TLException
    {
    	PublisherSubscriberRelationship relationship = ReplicationImpl.getInstance().getRelationship();
    	// The cast requires the runtime's virtual queriable to use a GenericSchemaDefinition; any
    	// other schema type makes this call fail with a ClassCastException.
    	return new ProxiedIOSequence(runtime,
                                     new RelationshipProvider(relationship),
                                     (GenericSchemaDefinition)runtime.getVirtualQueriable().getSchemaDefinition());
    }

    
    /**
     * Return the replication metrics as an input sequence
     * 
     * @param runtime
     * @return InputSequence
     */
    public static InputSequence getMetrics( QueryRuntime runtime )
    {
        // Built the same way as the relationship sequence, with a new MetricsProvider on each
        // call.
        return new ProxiedIOSequence(runtime,
                                     new MetricsProvider(),
                                     (GenericSchemaDefinition)runtime.getVirtualQueriable().getSchemaDefinition());
    }

    
    public static boolean setRelationship (QueryRuntime runtime, TLServerRelationship relationship) throws TLException
    {
    	return ReplicationImpl.getInstance().setRelationship(runtime, relationship);
    }
    
    
    public static boolean configureReplication (QueryRuntime runtime, InputSequence configuration) throws TLException
    {
    	InputSequenceStream streamer = new InputSequenceStream();
    	try
    	{
    		// The whole configuration is serialized into memory before ReplicationImpl sees any of
    		// it.
    		streamer.serialize(configuration);
    	}
    	catch (IOException e)
    	{
    		// A stream failure is reported through the runtime and the method returns false, not
    		// an exception.
    		runtime.error(QueryIOException.streamError(e));
    		return false;
    	}
    	// An empty configuration is passed on as null, not as an empty stream.
    	return ReplicationImpl.getInstance().configureReplication(runtime, streamer.isEmpty() ? null : streamer);
    }
    
    
    public static InputSequence getReplicationConfiguration(QueryRuntime runtime) throws TLException
    {
    	return ReplicationImpl.getInstance().getReplicationConfiguration(runtime);
    }
    
    
    public static boolean switchOverToPublisher() throws TLException
    {
    	return ReplicationImpl.switchOverToPublisher();
    }
    
    
    public static OutputSequence getClientId (QueryRuntime runtime, OutputSequence output) throws TLException
    {
    	// In any other mode the output is returned with nothing added.
    	if (ReplicationImpl.getInstance().isInStandByMode() || ReplicationImpl.getInstance().isInSubscriberMode())
    	{
    		// Return the TIG reserved element for replication client-id
    		output.storeElement(0, Namespaces.TIG_PREFIX, runtime.getNameTable().getName(Namespaces.TIG_URI, "client-id"), 0, null, false);
    		// The client id is the server name followed directly by the relationship id, with no
    		// separator; for example, a server named "alpha" with relationship id 7 gives
    		// "alpha7".
    		UnsyncStringBuffer clientId = new UnsyncStringBuffer(Server.getInstance().getDatabaseEngine().getServerName());
    		clientId.append(PublisherSubscriberRelationship.getInstance().getRelationshipId());
    		output.storeText(1, clientId, 1, true);
    	}
    	return output;
    }
}
