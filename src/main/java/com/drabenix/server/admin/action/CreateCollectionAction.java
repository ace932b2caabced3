/*
 * Creates a collection from the string names of a data source, a database and the new collection,
 * plus an optional XML configuration stream. doExecute resolves the data source, locks the
 * database collection's name and then the database name, and checks create permission on the
 * database. It then builds the storage data, locks the new collection's name, and saves a
 * CollectionImpl with empty node definitions, namespace table and disabled features. The action
 * reports itself memorializable, but its save and restore write and read nothing.
 */
package com.drabenix.server.admin.action;

import com.drabenix.error.TLException;
import com.drabenix.error.server.CollectionException;
import com.drabenix.error.server.CollectionStorageDataMarshallerException;
import com.drabenix.server.collections.Collection;
import com.drabenix.server.collections.CollectionImpl;
import com.drabenix.server.database.Database;
import com.drabenix.server.database.DatabaseInstanceFactory;
import com.drabenix.server.dataobjects.CollectionStorageData;
import com.drabenix.server.dataobjects.DisabledFeatures;
import com.drabenix.server.dataobjects.GrantList;
import com.drabenix.server.dataobjects.NamespaceTableData;
import com.drabenix.server.dataobjects.NodeDefinitions;
import com.drabenix.server.datasources.RulesDataSource;
import com.drabenix.server.names.CollectionName;
import com.drabenix.server.names.DataSourceNameInstanceFactory;
import com.drabenix.server.names.DatabaseNameInstanceFactory;
import com.drabenix.server.names.Name;
import com.drabenix.server.security.TLSGrantList;
import com.drabenix.server.security.TLSPermissionConstant;
import com.drabenix.xquery.QueryRuntime;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import org.exolab.castor.xml.Unmarshaller;

public class CreateCollectionAction extends AdministrativeAction {

    private final QueryRuntime m_queryRuntime;
    private final String m_dataSource;
    private final String m_database;
    private final String m_name;
    private final String m_description;
    /**
     * Null means the data source's default storage data is used instead of parsed XML.
     */
    private InputStream m_configuration;


    public CreateCollectionAction(QueryRuntime queryRuntime, String dataSource, String database, String name, String description, InputStream configuration) {
        m_queryRuntime =  queryRuntime;
        m_dataSource = dataSource;
        m_database = database;
        m_name = name;
        m_description = description;
        m_configuration = configuration;
    }

    public void doExecute() throws TLException {

        // The data source is resolved first, so an unknown data source fails before any lock is
        // taken.
        RulesDataSource dataSource = getDataSourceFromName(DataSourceNameInstanceFactory.getInstance().getName(m_dataSource));

        // The database collection's own name is locked in the collection namespace before the
        // database name itself is locked.
        acquireCollectionNameLock(CollectionName.DATABASE_COLLECTION.getName());

        Name databaseName = DatabaseNameInstanceFactory.getInstance().getName(m_database);
        acquireDatabaseNameLock(m_database);
        // The database is loaded only after its name is locked, and its permissions drive the
        // check below.
        Database database = DatabaseInstanceFactory.getDatabase(databaseName.getAssociatedId());

        //-- verify permission on DATABASE for create --
        verifyPermissions(database.getPermissions(), TLSPermissionConstant.COLLECTION_CREATE_PERMISSION);
        
        // Parsing comes after the permission check, so a denied request never reads the
        // configuration stream.
        CollectionStorageData collectionStorageData = unmarshallStorageData(dataSource, m_configuration);

        // The new collection's name is locked just before the collection is built and saved.
        acquireCollectionNameLock(m_name);
        // The value true asks the collection to generate its node definitions; the returned
        // collection is not kept.
        saveCollectionOnCreation(collectionStorageData, new NodeDefinitions(), new NamespaceTableData(), new DisabledFeatures(), true);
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
     * The target class comes from the data source, so the XML must describe that data source's
     * storage type. Any exception in this block, including the cast and the default-data call,
     * becomes CollectionStorageDataMarshallerException with the cause's message as its argument.
     */
    private static CollectionStorageData unmarshallStorageData(RulesDataSource dataSource, InputStream inputStream) throws CollectionException {
        assert dataSource != null;

        try {

            CollectionStorageData collectionStorageData;
            Class clazz = dataSource.getCollectionStorageClass();

            if (inputStream != null) {
                // An InputStreamReader built without a charset decodes with the platform default
                // charset; the stream is not closed here.
                java.io.Reader fileReader = new java.io.InputStreamReader(inputStream);
                collectionStorageData = (CollectionStorageData)Unmarshaller.unmarshal(clazz, fileReader);
            }
            else {
                collectionStorageData = dataSource.getDefaultStorageData();
            }

            return collectionStorageData;

        } catch (Exception e) { // Must catch Exception because of Unmarshaller
            CollectionStorageDataMarshallerException ex = new CollectionStorageDataMarshallerException(e);
            ex.setArguments(e.getMessage());
            throw ex;
        }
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

        // Passes null to the constructor; the name is applied through setName below.
        CollectionImpl collection = new CollectionImpl(null);
        
        // The database and data source names are resolved again through their factories rather
        // than reusing the values from doExecute.
        collection.setParentDatabase(DatabaseNameInstanceFactory.getInstance().getName(m_database).getAssociatedId());
        collection.setName(m_name);
        collection.setDescription(m_description);
        collection.setDataSource(DataSourceNameInstanceFactory.getInstance().getName(m_dataSource).getAssociatedId());
        // An empty grant list, so the new collection starts with no grants.
        GrantList grants = new GrantList();
        collection.setGrantList(new TLSGrantList(grants));
        collection.setNodeDefinitions(m_queryRuntime, nodeDefinitions);
        collection.setDisabledFeatures(disabledFeatures);
        collection.setStorageData(storageData);
        collection.setNamespaceTable(namespaceTable);
        collection.setShouldGenerateNodeDefinitions(shouldGenerateNodeDefinitions);
        
        // Nothing is persisted before this call; the setters above only fill the in-memory object.
        collection.save(m_queryRuntime);
        
        return collection;
    }
}
