/*
 * Creates a collection for internal use from an already resolved data source and database id.
 * doExecute locks the database collection's name, locks the database by id, loads it, and checks
 * create permission on it. It then locks the new collection's name, falls back to the data
 * source's default storage data, and builds and saves the collection. The created collection is
 * kept in m_collection for getCollection and subclasses. Without an explicit grant list, the group
 * "default" receives the document create, delete, read and update permissions.
 */
package com.drabenix.server.admin.action;

import com.drabenix.error.TLException;
import com.drabenix.server.collections.Collection;
import com.drabenix.server.collections.CollectionImpl;
import com.drabenix.server.database.Database;
import com.drabenix.server.database.DatabaseInstanceFactory;
import com.drabenix.server.dataobjects.CollectionStorageData;
import com.drabenix.server.dataobjects.DisabledFeatures;
import com.drabenix.server.dataobjects.Grant;
import com.drabenix.server.dataobjects.GrantList;
import com.drabenix.server.dataobjects.NamespaceTableData;
import com.drabenix.server.dataobjects.NodeDefinitions;
import com.drabenix.server.datasources.RulesDataSource;
import com.drabenix.server.names.CollectionName;
import com.drabenix.server.names.DatabaseId;
import com.drabenix.server.security.TLSGrantList;
import com.drabenix.server.security.TLSPermissionConstant;
import com.drabenix.xquery.QueryRuntime;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CreateInternalCollectionAction extends AdministrativeAction {

    private final QueryRuntime m_queryRuntime;
    private final RulesDataSource m_dataSource;
    private final DatabaseId m_database;
    private final String m_name;
    private final String m_description;
    private CollectionStorageData m_configuration;
    /**
     * Null until doExecute finishes; subclasses read it after calling super.doExecute.
     */
    protected Collection m_collection;
    /**
     * Null selects the four default document grants.
     */
    private GrantList m_grantList;


    /**
     * Create an internal collection
     * @param queryRuntime query runtime
     * @param dataSource if configuration is null, 
     * getDefaultStorageData() of data source is used to 
     * create configuration  
     * @param configuration
     */
    public CreateInternalCollectionAction(QueryRuntime queryRuntime, RulesDataSource dataSource, DatabaseId database, String name, String description, CollectionStorageData configuration) {
        // Passes a null grant list, so the default grants apply.
        this(queryRuntime, dataSource, database, name, description, configuration, null);
    }
    
    public CreateInternalCollectionAction(QueryRuntime queryRuntime, RulesDataSource dataSource, DatabaseId database, String name, String description, CollectionStorageData configuration, GrantList grantList) {
        m_queryRuntime =  queryRuntime;
        m_dataSource = dataSource;
        m_database = database;
        m_name = name;
        m_description = description;
        m_configuration = configuration;
        m_grantList = grantList;
    }

    public void doExecute() throws TLException {

        acquireCollectionNameLock(CollectionName.DATABASE_COLLECTION.getName());
        // The database is locked by id through acquireDatabaseLock, since only the id is known
        // here.
        acquireDatabaseIdLock(m_database);
        Database database = DatabaseInstanceFactory.getDatabase(m_database);

        //-- verify permission on DATABASE for create --
        verifyPermissions(database.getPermissions(), TLSPermissionConstant.COLLECTION_CREATE_PERMISSION);
        
        acquireCollectionNameLock(m_name);
        // The default is stored back into the field, so running doExecute again reuses the same
        // storage data object.
        if (m_configuration == null) {
            m_configuration = m_dataSource.getDefaultStorageData();
        }
        m_collection = saveCollectionOnCreation(m_configuration, new NodeDefinitions(), new NamespaceTableData(), new DisabledFeatures(), true);
    }

    public boolean canMemorialize() {
        return true;
    }

    public void save(OutputStream outputStream) throws IOException {
        // Nothing to save for this action
    }

    public void restore(InputStream inputStream) throws IOException {
        // Nothing to restore for this action
    }

    /**
     * Returns null until doExecute has completed.
     */
    public final Collection getCollection() {
        return m_collection;
    }
    
    /**
     * Create a collection
     * 
     * @param storageData
     * @param nodeDefinitions
     * @param namespaceTable
     * @param disabledFeatures
     * @param shouldGenerateNodeDefinitions
     */
    private Collection saveCollectionOnCreation(CollectionStorageData storageData, NodeDefinitions nodeDefinitions, NamespaceTableData namespaceTable, DisabledFeatures disabledFeatures, boolean shouldGenerateNodeDefinitions) throws TLException {

        // The name goes both to the constructor and to setName below.
        CollectionImpl collection = new CollectionImpl(m_name);
        
        collection.setParentDatabase(m_database);
        collection.setName(m_name);
        collection.setDescription(m_description);
        collection.setDataSource(m_dataSource.getId());
        // A supplied list is used as is; the default grants are not added to it.
        GrantList grants = m_grantList;
        // For example, with no list supplied, the collection gets four grants, each naming one
        // document permission and the group "default".
        if (grants == null) {
            grants = new GrantList();
            grants.addGrant(newGrant(TLSPermissionConstant.DOCUMENT_CREATE_PERMISSION, "default"));
            grants.addGrant(newGrant(TLSPermissionConstant.DOCUMENT_DELETE_PERMISSION, "default"));
            grants.addGrant(newGrant(TLSPermissionConstant.DOCUMENT_READ_PERMISSION, "default"));
            grants.addGrant(newGrant(TLSPermissionConstant.DOCUMENT_UPDATE_PERMISSION, "default"));
        }
        collection.setGrantList(new TLSGrantList(grants));
        collection.setNodeDefinitions(m_queryRuntime, nodeDefinitions);
        collection.setDisabledFeatures(disabledFeatures);
        collection.setStorageData(storageData);
        collection.setNamespaceTable(namespaceTable);
        collection.setShouldGenerateNodeDefinitions(shouldGenerateNodeDefinitions);
        
        collection.save(m_queryRuntime);
        return collection;
    }

    /**
     * Builds a grant for exactly one permission and one group.
     */
    private static Grant newGrant(TLSPermissionConstant permission, String group) {
        Grant grant = new Grant();
        grant.setPermission(permission);
        grant.addGroup(group);
        return grant;
    }

}
