package com.drabenix.server.datasources.file;

import com.drabenix.error.TLException;
import com.drabenix.error.server.DataSourceException;
import com.drabenix.error.tlx.CollectionCreateException;
import com.drabenix.error.tlx.CollectionDeleteException;
import com.drabenix.error.xa.RetrieveXAResourceFailureException;
import com.drabenix.server.URLRouter;
import com.drabenix.server.castor.NativeDataSourceInstanceData;
import com.drabenix.server.collections.Collection;
import com.drabenix.server.collections.Statistics;
import com.drabenix.server.customfunction.CustomFunctionFactory;
import com.drabenix.server.dataobjects.CollectionStorageData;
import com.drabenix.server.dataobjects.DataSourceInstanceData;
import com.drabenix.server.dataobjects.tlx.TLXDatasourceInstanceData;
import com.drabenix.server.dataobjects.tlx.TLXStorageData;
import com.drabenix.server.datasources.AbstractNativeDataSource;
import com.drabenix.server.datasources.CollectionDataSource;
import com.drabenix.server.datasources.DataSourceServices;
import com.drabenix.server.datasources.DatasourceDescriptorDecorator;
import com.drabenix.server.datasources.file.manage.FileSystemXAResource;
import com.drabenix.server.index.FullTextIndexFunctions;
import com.drabenix.server.names.Id;
import com.drabenix.xquery.QueryRuntime;

import java.io.File;

import javax.transaction.xa.XAResource;

/**
 * Handles XML Document storage on plain files, not in a native format.
 * 
 * The files are stored on the machine running the data base server
 */
public class FileSystemDataSource extends AbstractNativeDataSource {

    /**
     * Each collection is a directory under URLRouter.ALL_COLLECTIONS_PATH, named by its collection
     * id.
     */
    public FileSystemDataSource(DatasourceDescriptorDecorator config,
            DataSourceServices services) {
        super(config, services);
    }

    /**
     * Registers custom Index Module in XQuery engine
     */
    protected void registerModules() {
        // Registers the full-text index functions under the URI from buildFullTextFunctionsURI,
        // bound to this data source.
        m_listOfXQueryModules.add(new FullTextIndexFunctions(
                buildFullTextFunctionsURI(), this));
    }

    /**
     * Returns default storage data object, without compression.
     * 
     * @return <code>CollectionStorageData</code> object.
     * @throws TLException if any errors were encountered while
     * creating storage data object.
     */
    public CollectionStorageData getDefaultStorageData() throws TLException {
        TLXStorageData tlxStorageData = new TLXStorageData();
        // Compression 0 gives the uncompressed default this method promises.
        tlxStorageData.setCompression(0);
        return tlxStorageData;
    }

    /**
     * Get a new CollectionDataSource instance for the given id.
     */
    protected CollectionDataSource newCollectionDataSource(
            QueryRuntime queryRuntime, int id, Id collectionId,
            Statistics statistics) throws TLException {
        // Only the numeric id and statistics are used; the runtime and collection id are ignored.
        return new FileSystemCollectionDataSource(id, statistics);
    }

    /**
     * Get a new CollectionDataSource instance for the given collection.
     */
    protected CollectionDataSource newCollectionDataSource(
            QueryRuntime queryRuntime, int id, Collection collection,
            Statistics statistics) throws TLException {
        // A collection whose directory is missing (git keeps no empty folder) gets an empty one.
        createCollection(queryRuntime, collection);
        return new FileSystemCollectionDataSource(queryRuntime, id, collection,
                statistics);
    }

    /**
     * Get any custom functions; none are provided by this data source.
     */
    public CustomFunctionFactory[] getCustomFunctions()
            throws DataSourceException {
        // Created lazily on first call and shared after that. It is always empty and never null
        // once returned.
        if (m_customFunctions == null) {
            m_customFunctions = new CustomFunctionFactory[0];
        }

        return m_customFunctions;
    }

    /**
     * Build a new NativeDataSourceInstanceData
     */
    protected NativeDataSourceInstanceData newNativeDataSourceInstanceData() {
        return new TLXDatasourceInstanceData();
    }

    /**
     * Returns type of this data Source.
     * 
     * @return "file-system"
     */
    protected String getDataSourceType() {
        return "file-system";
    }

    /**
     * Create a directory for a new collection.
     */
    public void createCollection(QueryRuntime queryRuntime,
            Collection collection) throws CollectionCreateException {
        try {
            String collId = collection.getCollectionId().getId();
            // For collection id "orders", this is ALL_COLLECTIONS_PATH, then File.separator, then
            // "orders".
            File collectionFolder = new File(URLRouter.ALL_COLLECTIONS_PATH
                    + File.separator + collId);

            // An existing directory is reused. mkdir creates only the last level, so
            // ALL_COLLECTIONS_PATH must already exist.
            if (!collectionFolder.exists()) {
                if (!collectionFolder.mkdir() && !collectionFolder.isDirectory()) {
                    throw new CollectionCreateException(null, null, (TLException) null);
                }
            }
        }

        catch (TLException ex) {
            // A TLException from reading the collection id becomes CollectionCreateException, with
            // the cause kept.
            throw new CollectionCreateException(null, null, ex);
        }
    }

    /*
     * (non-JavaDoc) Remove collections directory.
     */
    protected void doDelete(File collectionDir)
            throws CollectionDeleteException {
        // deleteCollection goes through this hook, so subclasses can change how the directory is
        // removed.
        if (!deleteFileCollection(collectionDir) && collectionDir.exists()) {
            throw new CollectionDeleteException(null, null, (TLException) null);
        }
    }

    /**
     * @see com.drabenix.server.datasources.DataSource#deleteCollection
     */
    public void deleteCollection(QueryRuntime queryRuntime,
            Collection collection) throws CollectionDeleteException {
        try {
            String collId = collection.getCollectionId().getId();
            File collPath = new File(URLRouter.ALL_COLLECTIONS_PATH
                    + File.separator + collId);
            doDelete(collPath);
        }

        catch (TLException ex) {
            // A TLException from reading the collection id becomes CollectionDeleteException, with
            // the cause kept.
            throw new CollectionDeleteException(null, null, ex);
        }

    }

    /**
     * Validate available configuration parameters.
     * 
     * @param config <code>DataSourceInstanceData</code> object.
     * @return the given <code>DataSourceInstanceData</code>, unchanged.
     */
    public DataSourceInstanceData validateDataSourceConfiguration(
            DataSourceInstanceData config) throws DataSourceException {
        // No parameter is checked, and any configuration is accepted.
        return config;
    }

    /**
     * Retrieve XAResource for FileSystemDataSources.
     */
    public XAResource getXAResource() throws RetrieveXAResourceFailureException {
        // Every file-system data source shares this one XA resource.
        return FileSystemXAResource.INSTANCE;
    }

    /**
     * Iterates recursively deleting the collection directory.
     * 
     * @param collectionFolder <code>File</code> representing collection folder.
     */
    public static boolean deleteFileCollection(File collectionFolder) {
        // Deletes depth first: children go before their directory, because File.delete removes
        // only empty directories. Returns true only if the top directory itself was deleted. A
        // missing directory returns false.
        boolean deleteSuccess = false;

        if (collectionFolder.exists()) {
            File[] collectionResources = collectionFolder.listFiles();

            for (int i = 0; i < collectionResources.length; i++) {
                File fileToDelete = collectionResources[i];

                if (fileToDelete.isDirectory()) {
                    deleteFileCollection(fileToDelete);
                } else {
                    fileToDelete.delete();
                }
            }

            // A child that could not be deleted leaves the directory non-empty, which makes this
            // return false.
            deleteSuccess = collectionFolder.delete();
        }

        return deleteSuccess;
    }
}
