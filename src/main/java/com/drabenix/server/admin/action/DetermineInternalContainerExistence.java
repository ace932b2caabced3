package com.drabenix.server.admin.action;

import com.drabenix.error.TLException;
import com.drabenix.server.collections.CollectionInstanceFactory;
import com.drabenix.server.names.CollectionId;
import com.drabenix.server.names.Id;
import com.drabenix.xquery.QueryRuntime;

/**
 * Determine whether a database, collection or document exists intrnally.
 * A document is looked up in the collection given by its parent id.
 * @see AdministrativeAction
 */
public class DetermineInternalContainerExistence extends AdministrativeAction {
    private final QueryRuntime m_queryRuntime;
    private Id m_containerId;
    private boolean m_exists;
    private ContainerType m_type;
    public enum ContainerType { UNKNOWN, DATABASE, COLLECTION, DOCUMENT }
    
    public DetermineInternalContainerExistence(QueryRuntime queryRuntime, Id containerId, ContainerType type) {
        m_queryRuntime = queryRuntime;
        m_containerId = containerId;
        m_type = type;
        // exists() reports false until doExecute has run.
        m_exists = false;
    }
    
    /** 
     * Determine if the container exists internally.
     */
    public void doExecute() throws TLException {
        // Only DATABASE, COLLECTION and DOCUMENT are handled. For UNKNOWN the flag is not touched,
        // so exists() keeps reporting false.
        switch (m_type) {
            case DATABASE:
                // A database counts as existing when it has a document with this id in the fixed
                // database collection.
                m_exists = CollectionInstanceFactory.getCollection(CollectionId.DATABASE_COLLECTION).documentExists(m_queryRuntime, m_containerId);
                break;
            case COLLECTION:
                // A collection is checked the same way, against the fixed collection collection.
                m_exists = CollectionInstanceFactory.getCollection(CollectionId.COLLECTION_COLLECTION ).documentExists(m_queryRuntime, m_containerId);
                break;
            case DOCUMENT:
                // A document is looked up in the collection named by its own parent id, not in a
                // fixed collection.
                m_exists = CollectionInstanceFactory.getCollection(m_containerId.getParentId()).documentExists(m_queryRuntime, m_containerId);
                break;
        }
    }

    /**
     * Return true if the container exists.
     */
    public boolean exists() { return m_exists; }
}
