package com.drabenix.server.replication.relationship;

import com.drabenix.error.TLException;
import com.drabenix.error.jmsadapter.ReceptionlogRetrievalException;
import com.drabenix.error.jmsadapter.UnableToWriteRelationshipDataException;
import com.drabenix.error.server.DataSourceFileReadException;
import com.drabenix.error.server.EntryIdException;
import com.drabenix.server.collections.CollectionInstanceFactory;
import com.drabenix.server.common.RequestStateManager;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.dataobjects.RelationshipData;
import com.drabenix.server.dataobjects.Tlserver;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.io.PersistantDocumentHandler;
import com.drabenix.server.names.CollectionId;
import com.drabenix.server.replication.configuration.ReplicationImpl;
import com.drabenix.server.replication.heartbeat.HeartbeatPublisher;
import com.drabenix.server.xquery.ServerRuntime;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.framework.UniqueIdGenerator;

import java.net.MalformedURLException;
import java.util.HashSet;
import java.util.Set;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.ValidationException;
import org.xml.sax.DocumentHandler;

/*
 * This class records all of the servers that participate in a relationship and the globally
 * unique identifier for the relationship.
 */
public class PublisherSubscriberRelationship {
    /**
     * Location of the relationship document in the replication collection.
     */
    private static final String INTERNAL_ID = "tiginternal:///admin/replication/relationship.xml";
    /**
     * Seed passed to the GUID generator in generateRelationship.
     */
    private static final CharArrayReference TOPIC_GUID_SEED = new CharString("tlr");
    private static volatile PublisherSubscriberRelationship singleton;
    private static final Object SYNCH = new Object();
    
    private InternalEntryId m_relationshipId;
    private RelationshipData m_relationshipData;
    private final Set<String> m_addedSubscribers = new HashSet<String>();

    
    

    /**
     * Singleton accessor
     * 
     * @return the singleton instance
     */
    public static PublisherSubscriberRelationship getInstance() throws TLException {
        // Created lazily on the first call. Construction either loads the stored document or
        // builds fresh data.
        if (singleton == null) {
            synchronized (SYNCH) {
                if (singleton == null) {
                    singleton = new PublisherSubscriberRelationship(ServerRuntime.getInstance());
                }
            }
        }
        return singleton;
    }

    /**
     * @param context the transaction environment
     * @throws TLException
     */
    private PublisherSubscriberRelationship(QueryRuntime context) throws TLException {
        // Both a malformed URL and an entry id error are reported as
        // ReceptionlogRetrievalException, with the document id as the argument.
        try {
            m_relationshipId = new InternalEntryId(INTERNAL_ID);
            if (exists(context)) {
                loadRelationshipData();
            } else {
                // The fresh data takes the recovery role and is not persisted until
                // setRelationship or addServers writes it.
                m_relationshipData = new RelationshipData();
                m_relationshipData.setRole(ReplicationImpl.getInstance().getReplicationRoleData()
                        .getRecoveryRole());
            }
        } catch (MalformedURLException me) {
            ReceptionlogRetrievalException re = new ReceptionlogRetrievalException();
            re.setArguments(INTERNAL_ID);
            throw re;
        } catch (EntryIdException ee) {
            ReceptionlogRetrievalException re = new ReceptionlogRetrievalException();
            re.setArguments(INTERNAL_ID);
            throw re;
        }
    }

    /**
     * Return the relationship data, updated with the active subscribers
     * @return the RelationshipData
     */
    public RelationshipData getRelationshipData() {
       // Every call appends any newly active heartbeat subscribers to the data before
       // returning it.
       checkForLatestSubscriberInfo();
       return m_relationshipData;
    }

    /**
     * Only runs in publisher mode. Each subscriber string is split at its first colon, so
     * "node1:7001" gives host "node1" and port 7001. A string without a colon is stored as the
     * host alone, and a non-numeric port throws NumberFormatException.
     */
    private void checkForLatestSubscriberInfo() {
        if (ReplicationImpl.getInstance().isInPublisherMode()) {
            Object[] allSubscribers = HeartbeatPublisher.getInstance().getActiveSubscribers();
            for (int i=0; i<allSubscribers.length; i++) {
                String address = (String)allSubscribers[i];
                if (!m_addedSubscribers.add(address)) {
                    continue;
                }
                Tlserver current = new Tlserver();
                int members = address.indexOf(':');
                if (portInformationExists(members)) {
                    current.setIpaddress(address.substring(0, members));
                    current.setPort(Integer.parseInt(address.substring(members + 1)));
                } else {
                    current.setIpaddress(address);
                }
                m_relationshipData.addTlserver(current);
            }
        }
    }

    /**
     * indexOf returns -1 when there is no colon.
     */
    private static boolean portInformationExists(int members) {
        return members != -1;
    }

    /**
     * Answer whether the relationship document exists
     * 
     * @param context the transaction environment
     * @return whether the relationship document exists
     */
    private boolean exists(QueryRuntime context) throws TLException {
        return CollectionInstanceFactory.getCollection(CollectionId.REPLICATION_COLLECTION).documentExists(context,
                m_relationshipId.getDocumentId());
    }

    /**
     * Delete the relationship document
     * 
     * @param context the transaction environment
     */
    public void delete(QueryRuntime context) throws TLException {
        // Clearing the singleton makes the next getInstance rebuild from storage. Callers holding
        // the old instance keep using it.
        if (exists(context)) {
            CollectionInstanceFactory.getCollection(CollectionId.REPLICATION_COLLECTION).openFile(context, m_relationshipId.getDocumentId())
                    .delete(context);
            singleton = null;
        }
    }

    /**
     * Generate the relationship GUID
     * 
     * @param context the transaction environment
     */
    public void generateRelationship(QueryRuntime context) throws UnableToWriteRelationshipDataException {
        // Generates a new GUID from the seed and persists it as the relationship name.
        setRelationship(context, new UniqueIdGenerator(TOPIC_GUID_SEED).generate().toString());
    }

    /**
     * Set the relationship GUID to the supplied value
     * 
     * @param context the transaction environment
     * @param id the relationship id
     * @throws UnableToWriteRelationshipDataException
     */
    @SuppressWarnings("nls")
    public void setRelationship(QueryRuntime context, String id) throws UnableToWriteRelationshipDataException {
        // The write runs in system mode, and user mode is always restored, even if the write
        // throws.
        try {
            RequestStateManager.getUserSession().enterSystemMode();
            m_relationshipData.setName(id);
            writeRelationshipDocument(context);
        } finally {
            RequestStateManager.getUserSession().returnToUserMode();
        }
    }

    /**
     * Return the relationship guid
     * 
     * @return the relationship id
     */
    public String getRelationshipId() {
        return m_relationshipData.getName();
    }

    /**
     * Add a server to the relationship document
     * 
     * @param context the transaction environment
     * @param tlserver the server that wants to participate in the engine
     */
    @SuppressWarnings("nls")
    public void addServers(QueryRuntime context, TLServerRelationship tlserver) throws UnableToWriteRelationshipDataException {
        // Outside publisher mode the existing server list is cleared first, and replication mode
        // is entered when replication is enabled.
        try {
            RequestStateManager.getUserSession().enterSystemMode();
            // If we're not currently in publisher mode and we have subscribers (i.e.
            // we're configuring as a publisher), then we need to drop all existing
            // subscribers and add the one just registered. Since we store the active
            // subscribers via a heartbeat, this approach gives us a nice way to
            // clear out unused ones.
            if (!ReplicationImpl.getInstance().isInPublisherMode()) {
                m_relationshipData.clearTlserver();
                m_addedSubscribers.clear();
                if (ReplicationImpl.getInstance().isReplicationEnabled()) {
                    RequestStateManager.getUserSession().enterReplicationMode();
                }
            }
            Tlserver tlserverData = new Tlserver();
            tlserverData.setPort(tlserver.getPort());
            tlserverData.setIpaddress(tlserver.getIPaddress());
            tlserverData.setClientId(tlserver.getClientId());
            // The role is reset to the recovery role only when the caller asks for it.
            if (tlserver.shouldSetReplicationRole())
                m_relationshipData.setRole(ReplicationImpl.getInstance().getReplicationRoleData()
                        .getRecoveryRole());
            m_relationshipData.addTlserver(tlserverData);
            writeRelationshipDocument(context);
        } finally {
            RequestStateManager.getUserSession().returnToUserMode();
            // Uses the same conditions as the entry step, so replication mode is exited whenever
            // it was entered, provided neither flag changed during the write.
            if (!ReplicationImpl.getInstance().isInPublisherMode()
                    && ReplicationImpl.getInstance().isReplicationEnabled()) {
                RequestStateManager.getUserSession().exitReplicationMode();
            }
        }
    }

    private static void logExceptionAsError(Exception e) {
        TraceLogMessage.error(e);
    }

    /**
     * Write out the relationship document
     * 
     * @param context the transaction environment
     * @throws UnableToWriteRelationshipDataException
     */
    private synchronized void writeRelationshipDocument(QueryRuntime context)
            throws UnableToWriteRelationshipDataException {
        // Synchronized on the instance so that two writes cannot marshal at the same time. Active
        // subscribers are merged in before the data is marshalled.
        checkForLatestSubscriberInfo();
        PersistantDocumentHandler docHandler = null;
        try {
            docHandler = new PersistantDocumentHandler(context, m_relationshipId, exists(context));
            Marshaller marshaller = new Marshaller((DocumentHandler) docHandler);
            // Marshals without an XML declaration, because the document handler receives a
            // fragment.
            marshaller.setMarshalAsDocument(false);
            
            marshaller.marshal(m_relationshipData);
        } catch (MarshalException me) {
            throw new UnableToWriteRelationshipDataException(me);
        } catch (ValidationException ve) {
            throw new UnableToWriteRelationshipDataException(ve);
        } catch (Exception e) {
            // Only unexpected exceptions are logged here. Every failure is rethrown as
            // UnableToWriteRelationshipDataException.
            logExceptionAsError(e);
            throw new UnableToWriteRelationshipDataException(e);
        } finally {
            try {
                if (docHandler != null) {
                    docHandler.close();
                }
            } catch (TLException e) {
                // A close failure is logged rather than thrown, so it cannot hide an earlier write
                // exception.
                TraceLogMessage.error("Failed to close PersistentDocumentHandler.", e);
            }
        }
    }

    /**
     * Load the relationship data from file at startup.
     */
    private void loadRelationshipData() {
        // Load TLServers data
        try {
            try {
                // Unmarshalling runs in system mode, and user mode is restored in the finally
                // block. A read failure is only logged.
                RequestStateManager.getUserSession().enterSystemMode();
                m_relationshipData = m_relationshipId.unmarshall(RelationshipData.class);

            } finally {
                RequestStateManager.getUserSession().returnToUserMode();
            }
        } catch (DataSourceFileReadException e) {
            logExceptionAsError(e);
        }
    }

}
