/*
 * Holds the single replication controller for a server: it keeps the on-disk replication
 * descriptor (status, role and redo-log settings) and the JMS connection settings stored in the
 * replication collection, and applies both to the JMS engine, the redo log and the message
 * receivers. The descriptor is read into memory once at startup. Every change to status or role is
 * written back to disk and then reloaded, so the in-memory copy always matches the file after a
 * write. Connection settings are published into the JNDI "jms" subcontext, where JMS handlers can
 * look them up. Configuration, enabling, role changes and disabling are expected in that order,
 * and guards reject role changes that clash with the current state.
 */
package com.drabenix.server.replication.configuration;

import com.drabenix.error.TLException;
import com.drabenix.error.jmsadapter.DisableReplicationException;
import com.drabenix.error.jmsadapter.EnableReplicationException;
import com.drabenix.error.jmsadapter.InvalidReplicationConfigurationException;
import com.drabenix.error.jmsadapter.JmsHostNameEmptyException;
import com.drabenix.error.jmsadapter.JmsHostNameException;
import com.drabenix.error.jmsadapter.ReplicationConfigurationDataRetrievalException;
import com.drabenix.error.jmsadapter.ReplicationConfigurationException;
import com.drabenix.error.jmsadapter.ReplicationConfigurationMaxRedologBoundarySizeException;
import com.drabenix.error.jmsadapter.ReplicationConfigurationNotWellFormedException;
import com.drabenix.error.jmsadapter.ReplicationConfigurationWriteException;
import com.drabenix.error.jmsadapter.ReplicationDataSourceInstancedataException;
import com.drabenix.error.jmsadapter.ReplicationSwitchoverException;
import com.drabenix.error.jmsadapter.RetrieveReplicationConfigurationException;
import com.drabenix.error.jmsadapter.TigerlogicSystemInReadOnlyException;
import com.drabenix.error.jmsadapter.UnableToTransitionReplicationStateException;
import com.drabenix.error.server.JmsHandlerCloseException;
import com.drabenix.error.server.JmsMessageHandlerCreateException;
import com.drabenix.error.server.JmsReplicationNotAvailableException;
import com.drabenix.error.server.RedologProcessingException;
import com.drabenix.server.Server;
import com.drabenix.server.action.Action;
import com.drabenix.server.action.SystemAction;
import com.drabenix.server.collections.Collection;
import com.drabenix.server.collections.CollectionInstanceFactory;
import com.drabenix.server.common.RequestStateManager;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.dataobjects.DataSourceInstanceData;
import com.drabenix.server.dataobjects.ReplicationConfigurationData;
import com.drabenix.server.dataobjects.replication.ReplicationConfiguration;
import com.drabenix.server.dataobjects.replication.types.JmsVendors;
import com.drabenix.server.dataobjects.types.RecoveryRole;
import com.drabenix.server.dataobjects.types.ReplicationStatus;
import com.drabenix.server.datasources.DataSourceFile;
import com.drabenix.server.datasources.DataSourceFileParameters;
import com.drabenix.server.io.WriterFilter;
import com.drabenix.server.jni.TLXServer;
import com.drabenix.server.messaging.common.JMSConstants;
import com.drabenix.server.messaging.log.JMSLogger;
import com.drabenix.server.messaging.processor.MessageListeningReceiver;
import com.drabenix.server.messaging.processor.MessageReceiver;
import com.drabenix.server.messaging.transport.JMSHandler;
import com.drabenix.server.messaging.transport.JMSHandlerFactory;
import com.drabenix.server.messaging.transport.ReplicationEngineManager;
import com.drabenix.server.names.CollectionId;
import com.drabenix.server.names.DocumentId;
import com.drabenix.server.names.PathAliasNameInstanceFactory;
import com.drabenix.server.pathalias.PathAliasInstanceFactory;
import com.drabenix.server.properties.MetaData;
import com.drabenix.server.replication.reception.ReceptionLog;
import com.drabenix.server.replication.redo.RedoLogManager;
import com.drabenix.server.replication.relationship.PublisherSubscriberRelationship;
import com.drabenix.server.replication.relationship.TLServerRelationship;
import com.drabenix.server.xquery.ServerRuntime;
import com.drabenix.util.Home;
import com.drabenix.util.io.IO;
import com.drabenix.xml.types.XSAnyURI;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.framework.DefaultSystemContext;
import com.drabenix.xquery.io.EmptySequence;
import com.drabenix.xquery.io.InputSequence;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;

import javax.jms.MessageListener;
import javax.naming.Context;
import javax.naming.NamingException;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.ValidationException;

public class ReplicationImpl implements Replication {

	/**
	 * Guards every bind and rebind of the JNDI "jms" entries so that two threads cannot interleave
	 * partial connection settings. It is declared before INSTANCE, and static fields are
	 * initialized in textual order, so the lock exists by the time the constructor binds JNDI.
	 */
	private static final Object LOCK_OBJECT = new Object();
	/**
	 * Status, role and redo-log settings read from the config file. Its value is replaced whenever
	 * loadDescriptor runs, which includes after every write.
	 */
	private ReplicationConfigurationData m_replicationConfigurationDescriptor;
	private static final String REPLICATION_CONFIGURATION_FILE_NAME = "replication_configuration.xml";
	private static final String CONFIGURATION_DIRECTORY = "config";
	private static final String MEGABYTE = "MB";
	
	/**
	 * Maximum redo file size used when the descriptor gives none; getMaximumRedoFileSize never
	 * returns more than 2048.
	 */
	public static final int DEFAULT_MAX_REDOLOG_SIZE = 1024;
	public static final int DEFAULT_HEARTBEAT_INTERVAL = 300000;
	/**
	 * A value of -1 means the redo log has no boundary; getMaximumRedoSizeLimit returns it when
	 * the setting is absent or reads UNLIMITED.
	 */
	public static final int DEFAULT_MAXIMUM_REDOLOG_THRESHOLD = -1;
	/**
	 * Resolved once by initializeDescriptor. It is the target of every descriptor read and write.
	 */
	private File m_configurationFile;

	/**
	 * Created eagerly when the class loads, so the constructor's initialization runs exactly once,
	 * on the thread that first touches this class.
	 */
	private static final ReplicationImpl INSTANCE = new ReplicationImpl();
	/**
	 * JMS connection settings taken from the replication collection document. It stays null if no
	 * such document existed at startup, and configureReplication does not refresh it.
	 */
	private ReplicationConfiguration m_replicationConfigurationData;
	/**
	 * One shared role holder. getReplicationRoleData overwrites its role from the descriptor on
	 * every call.
	 */
	private ReplicationRoleData m_replicationRoleData;
	
	private Context m_jndiContext;
	private static final String LOCALHOST = "localhost";
	private static final String SUBSCRIBER = "subscriber";
	private static final String STANDBY = "standby";
	private static final String UNLIMITED = "UNLIMITED";
	
	/**
	 * Initialization runs inside a SystemAction, which presumably runs it with system privileges.
	 * Failures are only logged as fatal and are not rethrown, so the singleton still exists even
	 * when its fields stayed null.
	 */
	private ReplicationImpl() {
		Action initAction = new Action() {
			public void doExecute() {
				try {
					// Must run first: the role holder on the next line reads the role from the
					// descriptor this call loads.
					initializeDescriptor();
					m_replicationRoleData = new ReplicationRoleData(m_replicationConfigurationDescriptor.getRole());
					Collection replicationCollection =
					    CollectionInstanceFactory.getCollection(CollectionId.REPLICATION_COLLECTION);
					DocumentId replicationConfigDocId =
					    new DocumentId(CollectionId.REPLICATION_COLLECTION, REPLICATION_CONFIGURATION_FILE_NAME);
					// The connection document is optional: on a server never configured, no JNDI
					// entries are bound until configureReplication creates the document.
					if (replicationCollection.documentExists( ServerRuntime.getInstance(),
							replicationConfigDocId) == true) {
						DataSourceFile dataSourceFile  = replicationCollection.openFile(
								ServerRuntime.getInstance(),
								replicationConfigDocId);
						m_replicationConfigurationData =
								dataSourceFile.unmarshall(DefaultSystemContext.getInstance(),
								ReplicationConfiguration.class);
						// Uses bind, not rebind, because at startup the "jms" subcontext is
						// created fresh.
						initializeJNDIWithDataSourceData(m_replicationConfigurationData);
					}
				} catch (ReplicationConfigurationDataRetrievalException e) {
					TraceLogMessage.fatal("Failed to initialize replication subsystem.", e);
				} 
				catch(Exception e)
				{
					TraceLogMessage.fatal("Failed to initialize replication subsystem.", e);
				}
			}
		};
		new SystemAction(initAction).execute();
	}

	public static ReplicationImpl getInstance() {
		return INSTANCE;
	}

	/**
	 * The transition check runs before anything changes. Only after the new role is persisted (and
	 * reloaded) do the mode checks below see it. A TLException from the JMS side is rethrown as a
	 * write exception even though the descriptor is already saved.
	 */
	public void setReplicationRole(RecoveryRole role)
			throws ReplicationConfigurationWriteException,
			UnableToTransitionReplicationStateException {
		canTransitionToState(role);
		m_replicationConfigurationDescriptor.setRole(role);
		writeDescriptorToDisk();
		try {		
			if (isInStandByMode()) {
				// For standby, a true result from registration puts the receiver (async listener
				// or sync receiver, chosen by MetaData) in standby. A false result starts the
				// synchronous receiver instead.
				if(ReplicationEngineManager.getInstance().initializeAndRegisterReplicaEngine())
				{
					if(MetaData.isASynchReplication()) {
						getMessageListeningReceiver().standby();
					}					
					else {					    
					    MessageReceiver.getInstance().standby();
					}
				}
				else
					MessageReceiver.getInstance().start();
			}
			else if(Server.isSubscriber()) {								
				if(MetaData.isASynchReplication()) {
					MessageListeningReceiver messageListeningReceiver = getMessageListeningReceiver();
					messageListeningReceiver.setSubscriberEnabled();
					messageListeningReceiver.start();
				}
				else {
					MessageReceiver.getInstance().setSubscriberEnabled();
				}
			}
		} catch (TLException e) {
			TraceLogMessage.error("Unable to initialize the JMS Replica Engine", e);
			throw new ReplicationConfigurationWriteException(e);
		}
	}

	/**
	 * The result is always the same object, so callers holding an earlier reference see the role
	 * from the latest call.
	 */
	public ReplicationRoleData getReplicationRoleData() {
		m_replicationRoleData.setRecoveryRole(m_replicationConfigurationDescriptor
				.getRole());
		return m_replicationRoleData;
	}

	/**
	 * Does nothing and returns false if replication is already enabled. Otherwise it returns what
	 * startMessageReceiverOnNonPublishingMode reports: always true for a publisher or async
	 * receiver, and for a sync receiver true only when it has no errors.
	 */
	public boolean enableReplication(QueryRuntime queryRuntime)
			throws EnableReplicationException {
		boolean started = false;
		if (isReplicationEnabled() == false) {
			try {			
				// Runs before the engine is registered, so a publisher has its subscriber
				// relationships in place before redo logging starts.
				generateTopicDataIfInPublisherMode(queryRuntime);
				ReplicationEngineManager.getInstance()
						.initializeAndRegisterReplicaEngine();
				// The status is set only in memory until writeDescriptorToDisk persists it two
				// steps later. That write's reload then replaces the descriptor from the file.
				m_replicationConfigurationDescriptor
						.setStatus(ReplicationStatus.ENABLED);				
				RedoLogManager.getInstance().start();
				writeDescriptorToDisk();
				started = startMessageReceiverOnNonPublishingMode();
			} catch (ReplicationConfigurationWriteException e) {
				TraceLogMessage.error("Unable to enable Replication", e);
				throw new EnableReplicationException(e);
			} catch (JmsReplicationNotAvailableException e) {
				TraceLogMessage.error("Unable to initialize the JMS Replica Engine", e);
				throw new EnableReplicationException(e);
			}
			catch(TLException e) {
				TraceLogMessage.error("Unable to enable Replication", e);
				throw new EnableReplicationException(e);
			}
		}
		return started;
	}

	/**
	 * The relationship is generated only when the descriptor role is publisher; other roles skip
	 * it silently.
	 */
	private void generateTopicDataIfInPublisherMode(QueryRuntime queryRuntime)
			throws TLException {
		if (isInPublisherMode()) {
			PublisherSubscriberRelationship.getInstance().generateRelationship(queryRuntime);
		}
	}

	/**
	 * When enabled, it tears down by role, unregisters the engine, then persists status DISABLED
	 * with the role reset to PUBLISHER and deletes the relationship data. When already disabled,
	 * it only deletes the reception log. It returns true on every path that does not throw.
	 */
	public boolean disableReplication(QueryRuntime queryRuntime) throws DisableReplicationException {
		try {
			if (isReplicationEnabled()) {
				if (Server.isSubscriber() || Server.isStandby()) {
					// JMS failures while unsubscribing are logged and swallowed, so a broker that
					// cannot be reached does not stop the local disable from completing.
					try
					{
						JMSHandler jmsHandler = 
							ReplicationEngineManager.getInstance().getJMSHandlerFactory().getHandler(JMSConstants.CLIENT_TYPE_CONSUMER);
						// The subscription name is this server's name, so the unsubscribe removes
						// only this server's durable subscription.
						jmsHandler.unsubscribe(TLXServer.getInstance().getTLXServerName());
						jmsHandler.close();
					}
					catch(JmsReplicationNotAvailableException e) {
						TraceLogMessage.error("Can not communicate to JMS", e);						
						JMSLogger.getInstance().logInfo("Unable to connect to JMS Broker. Unsubscribe failed. Replication still disabled");
					}
					catch(JmsHandlerCloseException e) {
						TraceLogMessage.error("Can not communicate to JMS", e);						
						JMSLogger.getInstance().logInfo("Unable to connect to JMS Broker. Unsubscribe failed. Replication still disabled");
					}
					catch(JmsMessageHandlerCreateException e) {
						TraceLogMessage.error("Can not communicate to JMS", e);						
						JMSLogger.getInstance().logInfo("Unable to connect to JMS Broker. Unsubscribe failed. Replication still disabled");
					}
					// Runs whether or not the unsubscribe succeeded.
					ReceptionLog.getInstance().delete(ServerRuntime.getInstance());		
				} else if(Server.isPublisher()) {
					RedoLogManager.getInstance().getRedoLog().disable(false);
				}
				ReplicationEngineManager.getInstance()
						.disableAndUnregisterReplicationEngine();
				m_replicationConfigurationDescriptor
						.setStatus(ReplicationStatus.DISABLED);
				// Resets the role so that a later enable starts from publisher unless
				// setReplicationRole changes it first.
				m_replicationConfigurationDescriptor.setRole(RecoveryRole.PUBLISHER);
				writeDescriptorToDisk();
				PublisherSubscriberRelationship.getInstance().delete(ServerRuntime.getInstance());
				JMSLogger.getInstance().logInfo("Replication disabled. Disconnected with JMS. ");
			}
			else {
				ReceptionLog.getInstance().delete(ServerRuntime.getInstance());
			}
			
		} catch (NamingException e) {
			TraceLogMessage.error("Unable to disable Replication", e);
			throw new DisableReplicationException(e);
		} catch (ReplicationConfigurationWriteException e) {
			TraceLogMessage.error("Unable to disable Replication", e);
			throw new DisableReplicationException(e);
		} catch (IOException e) {
			TraceLogMessage.error("Unable to disable Replication", e);
			throw new DisableReplicationException(e);
		}
		catch(TLException e) {
			TraceLogMessage.error("Unable to disable Replication", e);
			throw new DisableReplicationException(e);
		}
		return true;
	}

	/**
	 * The location's string form is parsed into a java.net.URI. A malformed value raises
	 * RedologProcessingException without the JMS log entry that a processing failure gets. It
	 * returns true whenever it does not throw.
	 */
	public boolean processRedoLog(QueryRuntime queryRuntime, XSAnyURI location)
			throws RedologProcessingException  {
		boolean processed = true;
		try {
		    RedoLogManager.getInstance().process(queryRuntime, new URI(location.toString()));
		} catch (TLException e) {
			JMSLogger.getInstance().logError("Unable to process the RedoLog.");
			throw new RedologProcessingException(e);
		} catch (URISyntaxException e) {
			throw new RedologProcessingException(e);
		}
		return processed;
	}

	/**
	 * @see com.drabenix.server.replication.configuration.Replication#getReplicationConfigurationData()
	 */
	public ReplicationConfiguration getReplicationConfigurationData() {
		return m_replicationConfigurationData;
	}

	/**
	 * @see com.drabenix.server.replication.configuration.Replication#getReplicationStatusData()
	 */
	public ReplicationStatusData getReplicationStatusData() {
		// Builds a new wrapper on each call from the descriptor's current status.
		return new ReplicationStatusData(m_replicationConfigurationDescriptor.getStatus());
	}

	/**
	 * The file path is the xdms_dir path alias followed by
	 * "/config/replication_configuration.xml". Any failure, including a missing alias, is wrapped
	 * as a retrieval exception.
	 */
	private void initializeDescriptor() throws ReplicationConfigurationDataRetrievalException  {
		try {
			String xdmsDir  = PathAliasInstanceFactory.getPathAlias(PathAliasNameInstanceFactory.getName("xdms_dir")).getPath();			
			m_configurationFile = new File(
				xdmsDir + "/" +  
				CONFIGURATION_DIRECTORY +  
				"/" + 
				REPLICATION_CONFIGURATION_FILE_NAME);
			loadDescriptor();
		} catch (Exception e) {
			throw new RetrieveReplicationConfigurationException(e);
		}
	}

	/**
	 * If the config file exists it is parsed. Otherwise the built-in default is parsed, without
	 * writing it to disk, so the file first appears on the first writeDescriptorToDisk.
	 */
	private void loadDescriptor() throws ReplicationConfigurationDataRetrievalException  {
		Reader reader = null;
		try {
			if(m_configurationFile != null && m_configurationFile.exists())
			{
				reader = new BufferedReader(new FileReader(m_configurationFile));
				m_replicationConfigurationDescriptor = 
					ReplicationConfigurationData.unmarshalReplicationConfigurationData(reader);
			}
			else {
				// Backslashes become forward slashes so that a path such as C:\app yields a redo
				// location of C:/app/redo in the default template.
				String installDir = System.getProperty("tigerlogic.home").replace('\\', '/');
				String content = getReplicationConfigContent().replace("#INSTALL_DIR#",installDir);
				reader = new StringReader(content);
				m_replicationConfigurationDescriptor = 
					ReplicationConfigurationData.unmarshalReplicationConfigurationData(reader);
			}
		} catch (FileNotFoundException e) {
			throw new RetrieveReplicationConfigurationException(e);
		} catch (ValidationException e) {
			throw new RetrieveReplicationConfigurationException(e);
		} catch (MarshalException e) {
			// Malformed XML gets its own exception type, with the parser message passed as its
			// argument.
			ReplicationConfigurationNotWellFormedException converted =
			new ReplicationConfigurationNotWellFormedException(e);
			converted.setArguments(e.getMessage());
			throw converted;
		} finally {
			if (reader != null)
				try {
					reader.close();
				} catch (IOException e) {
				}
		}
	}

	/**
	 * Synchronized on this instance, so concurrent role or status changes are written one at a
	 * time. The finally block always reloads from the file, and a reload error is thrown only when
	 * the write itself succeeded; otherwise the write error propagates.
	 */
	private synchronized void writeDescriptorToDisk() throws ReplicationConfigurationWriteException {
		BufferedWriter writer = null;		
		ReplicationConfigurationWriteException reloadException = null;
		try {
		    writer = new BufferedWriter(new FileWriter(m_configurationFile));
		    Marshaller marshaler = new Marshaller(writer);
		    // With setMarshalAsDocument(false), Castor writes no XML declaration.
		    marshaler.setMarshalAsDocument(false);
		    marshaler.marshal(m_replicationConfigurationDescriptor);
		} catch (IOException e) {
		    throw new ReplicationConfigurationWriteException(e);
		} catch (ValidationException e) {
		    throw new ReplicationConfigurationWriteException(e);
		} catch (MarshalException e) {
		    throw new ReplicationConfigurationWriteException(e);
		} finally {
			try{
				IO.close(writer);
				// Reloading makes the in-memory descriptor reflect exactly what was written, as
				// parsed back from disk.
				loadDescriptor();
			}
			catch(ReplicationConfigurationDataRetrievalException e) {
				reloadException = new ReplicationConfigurationWriteException(e);				
			}
		}
		if( reloadException != null ) {
			throw reloadException;
		}
	
	}

	/**
	 * These three mode checks read the persisted descriptor role, not the Server flags that other
	 * methods test.
	 */
	public boolean isInPublisherMode() {
		return getReplicationRoleData().getRecoveryRole().getType() == RecoveryRole.PUBLISHER_TYPE;
	}
	
	public boolean isInStandByMode() {
		return getReplicationRoleData().getRecoveryRole().getType() == RecoveryRole.STANDBY_TYPE;
	}
	
	public boolean isInSubscriberMode() {
		return getReplicationRoleData().getRecoveryRole().getType() == RecoveryRole.SUBSCRIBER_TYPE;
	}
	
	public boolean isReplicationEnabled() {
		return getReplicationStatusData().getReplicationStatus().getType() == ReplicationStatus.ENABLED_TYPE;
	}
	
	/**
	 * Writes are allowed only on a publisher, or in a session in replication mode. Any other
	 * combination throws the read-only exception.
	 */
	public static void assertIfSystemIsInReadOnlyState() 
	throws TigerlogicSystemInReadOnlyException {
		if( ReplicationImpl.getInstance().isInPublisherMode() == false && 
			RequestStateManager.getUserSession().isInReplicationMode() == false) {
			throw new TigerlogicSystemInReadOnlyException();
		}
	}
	
	public String getRedoLocation(){
		return m_replicationConfigurationDescriptor.getRedologConfiguration().getLocation();
	}


	public boolean setRelationship(QueryRuntime queryRuntime, TLServerRelationship tlServerRelationship) throws TLException  {
		PublisherSubscriberRelationship.getInstance().addServers(queryRuntime,tlServerRelationship);		
		return true;
	}

	public PublisherSubscriberRelationship getRelationship() throws TLException {
		return PublisherSubscriberRelationship.getInstance();
	}
	
	public MessageLatency getLatency() throws TLException {
		return ReceptionLog.getInstance().determineLatencyFromLastProcessedTransaction();
	}
		
	/**
	 * Checks apply only while replication is enabled. Publisher to subscriber or standby is
	 * refused, as is subscriber to publisher. Standby may move to any role, and any move is
	 * allowed while disabled.
	 */
	private void canTransitionToState(RecoveryRole role) 
	throws UnableToTransitionReplicationStateException {
		if(isReplicationEnabled())	{
		    if( isInPublisherMode() && (role.getType() == RecoveryRole.SUBSCRIBER_TYPE
		    		|| role.getType() == RecoveryRole.STANDBY_TYPE)) {
		    	throw new UnableToTransitionReplicationStateException();
		    }
		    if(isInSubscriberMode() && role.getType() == RecoveryRole.PUBLISHER_TYPE) {
		    	throw new UnableToTransitionReplicationStateException();
		    }
		}	
	}
		
	/**
	 * Strips a trailing "MB" and parses the rest, so "1024MB" gives 1024 and "4096MB" is capped to
	 * 2048. A missing value gives 1024. The suffix match is case-sensitive, so "512mb" reaches
	 * parseInt unstripped and throws NumberFormatException.
	 */
	public int getMaximumRedoFileSize() {
		int size = DEFAULT_MAX_REDOLOG_SIZE;
		String itemValue = m_replicationConfigurationDescriptor.getRedologConfiguration().getMaxFileSize(); 
		
		if (itemValue != null) {
			itemValue = removeAppendingMegabyteSuffix(itemValue);
			size = Integer.parseInt(itemValue);
			if(size > 2048) {
				size = 2048;
			}
		}
		return size;
	}
	
	/**
	 * Returns the descriptor value only when it is explicitly present, otherwise 300000.
	 */
	public int getHeartbeatStatusInterval() {
		int interval = DEFAULT_HEARTBEAT_INTERVAL;
		if(m_replicationConfigurationDescriptor.hasHeartbeatStatusInterval()) {
			interval = m_replicationConfigurationDescriptor.getHeartbeatStatusInterval();
		}
		
		return interval;
	}
	
	/**
	 * A null value or UNLIMITED in any letter case gives -1, and "500MB" gives 500. An unparsable
	 * value such as "abc" raises the boundary-size exception, carrying the raw value.
	 */
	public int getMaximumRedoSizeLimit() throws TLException {
		int size = DEFAULT_MAXIMUM_REDOLOG_THRESHOLD;
		String itemValue = m_replicationConfigurationDescriptor.getRedologConfiguration().getMaxRedologBoundarySize(); 
		if(itemValue != null && !itemValue.equalsIgnoreCase(UNLIMITED)) {
			try
			{
				size = Integer.parseInt(removeAppendingMegabyteSuffix(itemValue));
			}
			catch(NumberFormatException e){
				ReplicationConfigurationMaxRedologBoundarySizeException te = new ReplicationConfigurationMaxRedologBoundarySizeException();
				te.setArguments(itemValue);
				throw te;
			}
		}
		return size ;
	}

	/**
	 * Removes at most one trailing "MB"; any other text is returned unchanged.
	 */
	private static String removeAppendingMegabyteSuffix(String itemValue) {
		if (itemValue.endsWith(MEGABYTE)) {
			itemValue = itemValue.substring(0, 
					itemValue.length() - MEGABYTE.length());
		}		
		return itemValue;
	}
		
	/**
	 * Reuses the listener already attached to the consumer handler when it is a
	 * MessageListeningReceiver. Otherwise it creates a new, unattached receiver and logs a warning
	 * naming it.
	 */
	private static MessageListeningReceiver getMessageListeningReceiver() 
	    throws TLException
	{
            JMSHandlerFactory jmsHandlerFactory =
                ReplicationEngineManager.getInstance().getJMSHandlerFactory();
            assert jmsHandlerFactory != null : "Invalid JMSHander factory.";
            MessageListener msgListener = jmsHandlerFactory.getHandler( 
                JMSConstants.CLIENT_TYPE_CONSUMER).getMessageListener();
	    MessageListeningReceiver messageListeningReceiver = null;
            if (msgListener != null && 
                msgListener instanceof MessageListeningReceiver )
	    {
                messageListeningReceiver =
                    (MessageListeningReceiver)msgListener;
	    }
            else 
	    {
		messageListeningReceiver =  new MessageListeningReceiver();
	        JMSLogger.getInstance().logWarn(
                    "New message listener receiver is created. " +
                    messageListeningReceiver);
	    }
            return messageListeningReceiver;
	}
	
	/**
	 * Publishers return true at once. Sync mode enables the subscriber only on subscriber servers
	 * and reports false if the receiver has errors. Async mode starts the listener and reports
	 * true.
	 */
	private boolean startMessageReceiverOnNonPublishingMode() throws TLException {
	    if(isInPublisherMode() == false) {
	            if( MetaData.isASynchReplication() == false) {
					if(Server.isSubscriber()) {
						MessageReceiver.getInstance().setSubscriberEnabled();
					}
	        	return MessageReceiver.getInstance().containsErrors() == false;
			   }
	            else {
					MessageListeningReceiver messageListeningReceiver = getMessageListeningReceiver();
					if(Server.isSubscriber()) {
						messageListeningReceiver.setSubscriberEnabled();
					}
	        		messageListeningReceiver.start();
	        }
	    }
	    return true;
	}
	
	/**
	 * Only requests the switchover by setting receiver state; a server that is already a publisher
	 * gets ReplicationSwitchoverException.
	 */
	public static boolean switchOverToPublisher() throws TLException {
		if(Server.isPublisher() == false) {
			MessageReceiver.getInstance().setStateToSwitchoverToPublisher();
			return true;
		}
		else {
			throw new ReplicationSwitchoverException();
		}
	}
	
	/**
	 * Accepted only while the server has no replication role. The document is written through a
	 * writer pipe while the session is temporarily in system mode, which the finally block always
	 * undoes. Every failure is wrapped as an invalid-configuration exception carrying the cause's
	 * message. It returns false on success.
	 */
	public boolean configureReplication(QueryRuntime queryRuntime,
			InputStream replicationStream) throws TLException {		
		if (Server.isPublisher() || Server.isSubscriber() || Server.isStandby()) {
			throw new ReplicationConfigurationException();
		} else {
			try {
				RequestStateManager.getUserSession().enterSystemMode();
				Collection replicationCollection = CollectionInstanceFactory
						.getCollection(CollectionId.REPLICATION_COLLECTION);
				DocumentId replicationConfigDocId = new DocumentId(
						CollectionId.REPLICATION_COLLECTION,
						REPLICATION_CONFIGURATION_FILE_NAME);
				DataSourceFile dataSourceFile = replicationCollection
						.openFile(ServerRuntime.getInstance(),
								replicationConfigDocId);

				ReplicationConfiguration replicationConfiguration = 
					ReplicationConfiguration.unmarshalReplicationConfiguration(
							new InputStreamReader(replicationStream));
				// Rejects an empty host or any spelling of localhost before anything is stored or
				// bound.
				verifyConfigurationData(replicationConfiguration);
				WriterFilter writerFilter = null;
				DataSourceFileParameters dataSourceFileParameters = new DataSourceFileParameters();
				// An existing document is opened for update and its JNDI entries are rebound,
				// while a new one is inserted and the entries are bound fresh. Both happen before
				// the document is written, so a marshal failure below leaves the JNDI entries
				// already changed.
				if (replicationCollection.documentExists(
						ServerRuntime.getInstance(), replicationConfigDocId)) {
					dataSourceFileParameters.assign(
							0, false,
							true);
					writerFilter = new WriterFilter(queryRuntime,
							dataSourceFile
									.getOutputSourceForUpdate(dataSourceFileParameters));
					rebindJMSDataFromJNDI(replicationConfiguration);
				} else {
					dataSourceFileParameters.assign(
							0, false);
					writerFilter = new WriterFilter(queryRuntime,
							dataSourceFile
									.getOutputSourceForInsert(dataSourceFileParameters));
					initializeJNDIWithDataSourceData(replicationConfiguration);
				}

				OutputStreamWriter osw = new OutputStreamWriter(writerFilter
						.getPipeOutputStream());
				// Started before marshaling so that the reading side consumes the pipe while the
				// configuration is written into it.
				writerFilter.runAsynchronous();
				try {
					Marshaller marshaler = new Marshaller(osw);
					marshaler.setMarshalAsDocument(false);
					// Validation is on here, so the configuration must pass Castor's schema
					// constraints before any of it is stored.
					marshaler.setValidation(true);
					marshaler.marshal(replicationConfiguration);
					osw.flush();
				} finally {
					// Closing the writer ends the pipe stream, which tells the asynchronous writer
					// the document is complete.
					osw.close();
				}
			} 
			catch (Exception e) {
				TraceLogMessage.error(e);
				InvalidReplicationConfigurationException replicationException = 
					new InvalidReplicationConfigurationException(e);
				replicationException.setArguments( e.getMessage());
				throw replicationException;
			} finally {
				RequestStateManager.getUserSession().returnToUserMode();
			}
		}
		return false;
	}

	/**
	 * Queries the stored connection document, or returns the empty sequence when it was never
	 * configured.
	 */
	public InputSequence getReplicationConfiguration(QueryRuntime queryRuntime)
			throws TLException {
		Collection replicationCollection = CollectionInstanceFactory
				.getCollection(CollectionId.REPLICATION_COLLECTION);
		DocumentId replicationConfigDocId = new DocumentId(
				CollectionId.REPLICATION_COLLECTION,
				REPLICATION_CONFIGURATION_FILE_NAME);
		if (replicationCollection.documentExists(queryRuntime,
				replicationConfigDocId)) {
			DataSourceFile dataSourceFile  = replicationCollection.openFile(
					queryRuntime,
					replicationConfigDocId);
			return dataSourceFile.query(queryRuntime);
		} else {
			return EmptySequence.getInstance();
		}

	}

	/**
	 * Overwrites existing entries with rebind. Optional entries are rebound only when non-null, so
	 * a setting removed from the new configuration keeps its earlier JNDI value.
	 */
	private void rebindJMSDataFromJNDI(DataSourceInstanceData replicationInstanceData) throws NamingException, ReplicationConfigurationDataRetrievalException {		
		synchronized(LOCK_OBJECT) {			
			ReplicationConfiguration replicationConfiguration = (ReplicationConfiguration)replicationInstanceData;
			// The client type is derived from the role held in the persisted descriptor, not from
			// the configuration being applied.
			getJNDIContext().rebind("jms/JMSClientType", new Integer(ReplicationImpl.determineRoleType(new ReplicationConfigurationDataLoader().getReplicationRole())));
			getJNDIContext().rebind("jms/UserName", replicationConfiguration.getUserName());
			getJNDIContext().rebind("jms/Password", replicationConfiguration.getPassword());
			getJNDIContext().rebind("jms/JSMBrokerHost", replicationConfiguration.getHost());
			getJNDIContext().rebind("jms/JMSBrokerPort", new Integer(replicationConfiguration.getPort()));
			getJNDIContext().rebind("jms/JMSVendor", new Integer(ReplicationImpl.determineVendor(replicationConfiguration)));
			// The transaction type and acknowledge mode are fixed constants, independent of the
			// configuration.
			getJNDIContext().rebind("jms/JMSTxType", new Integer(2));
			getJNDIContext().rebind("jms/JMSAckMode", new Integer(1));
			String queueManager = replicationConfiguration.getQueueManager();
			if(queueManager != null) {
				getJNDIContext().rebind("jms/queueManager", queueManager);
			}
			
			String channel = replicationConfiguration.getChannel();
			if(channel != null) {
				getJNDIContext().rebind("jms/channel", channel);
			}
			
			String domain = replicationConfiguration.getDomain();
			if(domain != null) {
				getJNDIContext().rebind("jms/domain", domain);
			}
			
			String container = replicationConfiguration.getContainer();
			if(container != null) {
				getJNDIContext().rebind("jms/container", container);
			}
			
			String broker = replicationConfiguration.getBroker();
			if(broker != null) {
				getJNDIContext().rebind("jms/broker", broker);
			}
		}
	}

	/**
	 * Creates the "jms" subcontext and then binds each entry. Under standard JNDI rules, bind
	 * fails if a name is already bound, so this is meant for a context that has no entries yet.
	 */
	private void initializeJNDIWithDataSourceData(ReplicationConfiguration replicationConfiguration) throws NamingException, ReplicationConfigurationDataRetrievalException {
		synchronized(LOCK_OBJECT) {
			createJNDISubcontext(getJNDIContext());
			getJNDIContext().bind("jms/JMSClientType", new Integer(ReplicationImpl.determineRoleType(new ReplicationConfigurationDataLoader().getReplicationRole())));
			getJNDIContext().bind("jms/UserName", replicationConfiguration.getUserName());
			getJNDIContext().bind("jms/Password", replicationConfiguration.getPassword());
			getJNDIContext().bind("jms/JSMBrokerHost", replicationConfiguration.getHost());
			getJNDIContext().bind("jms/JMSBrokerPort", new Integer(replicationConfiguration.getPort()));
			getJNDIContext().bind("jms/JMSVendor", new Integer(ReplicationImpl.determineVendor(replicationConfiguration)));
			getJNDIContext().bind("jms/JMSTxType", new Integer(2));
			getJNDIContext().bind("jms/JMSAckMode", new Integer(1));
			String queueManager = replicationConfiguration.getQueueManager();
			if(queueManager != null) {
				getJNDIContext().bind("jms/queueManager", queueManager);
			}
			
			String channel = replicationConfiguration.getChannel();
			if(channel != null) {
				getJNDIContext().bind("jms/channel", channel);
			}
			
			String domain = replicationConfiguration.getDomain();
			if(domain != null) {
				getJNDIContext().bind("jms/domain", domain);
			}
			
			String container = replicationConfiguration.getContainer();
			if(container != null) {
				getJNDIContext().bind("jms/container", container);
			}
			
			String broker = replicationConfiguration.getBroker();
			if(broker != null) {
				getJNDIContext().bind("jms/broker", broker);
			}			
		}
	}

	/**
	 * @return Returns the m_jndiContext.
	 */
	private Context getJNDIContext() {
		// Looked up lazily and cached, so every bind after the first uses the same context.
		if(m_jndiContext == null) {
			m_jndiContext = Home.getInitialContext();
		}
		return m_jndiContext;
	}

	private static void verifyConfigurationData(ReplicationConfiguration replicationConfiguration) throws ReplicationDataSourceInstancedataException {
		verifyJMSHost(replicationConfiguration.getHost());
	}

	/**
	 * An empty host and "localhost" in any case are rejected, the latter with the host as the
	 * argument.
	 */
	private static void verifyJMSHost(String hostName) throws ReplicationDataSourceInstancedataException {
		if(hostName.length() == 0) {
			throw new JmsHostNameEmptyException();
		}
		if(hostName.equalsIgnoreCase(LOCALHOST)) {
			JmsHostNameException exception = new JmsHostNameException();
			exception.setArguments(hostName);
			throw exception;
		}
	}

	/**
	 * WEBSPHEREMQ maps to 2, OPENJMS to 3, and any other vendor to 1.
	 */
	private static int determineVendor(ReplicationConfiguration replicationConfiguration) {
		int vendor = 1;
		if(replicationConfiguration.getVendor().equals(JmsVendors.WEBSPHEREMQ)) {
			vendor = 2;
		}
		else if(replicationConfiguration.getVendor().equals(JmsVendors.OPENJMS)) {
			vendor = 3;
		}
		return vendor;
	}

	/**
	 * Compares the role's string form, so "subscriber" and "standby" give client type 2 and every
	 * other role gives 1.
	 */
	private static int determineRoleType(RecoveryRole recoveryRole) {
		int jmsClientType = 1;
		String role = recoveryRole.toString();
		if (role.equals(SUBSCRIBER) || role.equals(STANDBY)) {
			jmsClientType = 2;
		}
		return jmsClientType;
	}

	private static void createJNDISubcontext(Context context) throws NamingException {
		context.createSubcontext("jms");
		
	}
	
	/**
	 * The built-in default, used only when the config file does not exist: disabled, publisher, a
	 * redo directory under the install path, 1024MB files and no boundary. The install-directory
	 * placeholder is replaced by loadDescriptor.
	 */
	private static String getReplicationConfigContent() {
		return "<ReplicationConfigurationData xmlns=\"http://www.rainingdata.com/TigerLogic/namespaces/tig\" " +
		"\t\t\t\t\t\t\t   xmlns:tig=\"http://www.rainingdata.com/TigerLogic/namespaces/tig\">\n" +
		  "<status>disabled</status>\n" +
		  "<role>publisher</role>\n" +
		  "<redolog-configuration>\n" +
		  "\t<location>#INSTALL_DIR#/redo</location>\n" +
		  "\t<max-file-size>1024MB</max-file-size>\n" +
		  "\t<max-redolog-boundary-size>UNLIMITED</max-redolog-boundary-size>\n" +
		  "</redolog-configuration>\n" +
		  "</ReplicationConfigurationData>\n";
	}
	
}
