/*
 * Declares the contract of a whole data source, as created by DataSourceFactory.create: open,
 * close and delete for the source itself, creating, deleting and removing collections, binding a
 * collection to storage through associateDatasourceToCollection, and exposing custom functions,
 * XQuery modules, a session factory and an XA resource. Alteration arrives through
 * onAlterDataSource and onAlterTriggers, and the validate methods check instance and storage data.
 * The string constants name the internal admin location and the administrative operations.
 */
package com.drabenix.server.datasources;

import com.drabenix.error.TLException;
import com.drabenix.error.server.CollectionCreationFeatureNotSupportedException;
import com.drabenix.error.server.CollectionException;
import com.drabenix.error.server.DataSourceDeleteException;
import com.drabenix.error.server.DataSourceException;
import com.drabenix.error.server.DataSourceOpenException;
import com.drabenix.error.tlx.CollectionCreateException;
import com.drabenix.error.tlx.CollectionDeleteException;
import com.drabenix.error.xa.RetrieveXAResourceFailureException;
import com.drabenix.server.collections.Collection;
import com.drabenix.server.customfunction.CustomFunctionFactory;
import com.drabenix.server.dataobjects.CollectionDocument;
import com.drabenix.server.dataobjects.CollectionStorageData;
import com.drabenix.server.dataobjects.DataSourceInstanceData;
import com.drabenix.server.dataobjects.Triggers;
import com.drabenix.server.names.Id;
import com.drabenix.server.security.TLSPermissionConstant;
import com.drabenix.server.session.LocalSessionFactory;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryModule;

import java.util.Iterator;

import javax.transaction.xa.XAResource;

public interface DataSource {

    /**
     * The URL's last path segment, datasource, is the same string as DATASOURCE_COLLECTION_ID.
     */
    public static final String DATASOURCE_INTERNAL_URLSTRING = "tiginternal:///admin/datasource";
    
    public static final String DATASOURCE_COLLECTION_ID = "datasource";
	/**
	 * One operation name per administrative action on collections or on the data source itself,
	 * kept as string values.
	 */
	public static final String TIG_CREATE_COLLECITON_BASED_ON_XSD = "createCollectionBasedOnSchema";
	public static final String TIG_CREATE_COLLECITON_BASED_ON_DTD = "createCollectionBasedOnDTD";
	public static final String TIG_CREATE_COLLECITON_BASED_ON_XML = "createCollectionBasedOnXML";
	public static final String TIG_ALTER_COLLECITON = "alterCollection";
	public static final String TIG_DROP_COLLECITON = "dropCollection";
	public static final String TIG_COPY_COLLECITON = "copyCollection";
	public static final String TIG_DROP_DATASOURCE = "dropDataSource";

    /**
     * Returns the CollectionDataSource serving the given collection; newStorage tells the
     * implementation whether the collection's storage is new rather than existing.
     */
    CollectionDataSource associateDatasourceToCollection(QueryRuntime queryRuntime, Collection collection, boolean newStorage)
	    	throws TLException;
    
    /**
     * The original destination data source name arrives as a CharArrayReference rather than a
     * String, alongside the collection and its new storage data.
     */
    void alterAssociatedCollection(QueryRuntime queryRuntime, CharArrayReference originalDstDsName, 
    			Collection collection, CollectionStorageData newStorageData) throws TLException;
    
    /**
     * force selects a forced close; failures are reported as DataSourceException.
     */
    void close(boolean force) throws DataSourceException;
    void delete(QueryRuntime queryRuntime) throws DataSourceDeleteException;

    CustomFunctionFactory[] getCustomFunctions() throws DataSourceException;
    Iterator<XQueryModule> getXQueryModules();
    
    DatasourceDescriptorDecorator getDataSourceDescriptor();
    
    LocalSessionFactory getLocalSessionFactory();
    void open()  throws DataSourceOpenException;

    /**
     * Both createCollection and deleteCollection declare
     * CollectionCreationFeatureNotSupportedException besides their own failure exception, so
     * callers must handle a data source that does not offer the feature.
     */
    void createCollection(QueryRuntime queryRuntime, Collection col)
	    	throws CollectionCreateException,
	    	CollectionCreationFeatureNotSupportedException;
    void deleteCollection(QueryRuntime queryRuntime, Collection col)
			throws CollectionDeleteException,
		    CollectionCreationFeatureNotSupportedException;

    void setInstanceData(DataSourceInstanceData dataSourceInstanceData) throws DataSourceException;

    XAResource getXAResource() throws RetrieveXAResourceFailureException;

    DataSourceServices getDataSourceServices();

    CollectionDataSource getCollectionDataSourceOnDeletingCollection(Id id);

    boolean isRelevant(TLSPermissionConstant permissionConstant);

    boolean supportsReplication();
    
    void initialize(QueryRuntime queryRuntime) throws TLException;
    
    void restrict(QueryRuntime queryRuntime, String collPathPrefix, Id resourceId)
			throws TLException;
    
    CollectionStorageData getDefaultStorageData() throws TLException;
    
    boolean isNative();
	boolean removeCollection(CollectionDocument colorDoc);

	void onAlterDataSource(QueryRuntime queryRuntime, DataSourceInstanceData newInstanceData) throws DataSourceException;
	
	void onAlterTriggers(Triggers newTriggers,  String dataSourceName, String tigEntityUri) throws TLException;
	
	/**
	 * Returns an instance data object rather than a boolean; an invalid configuration is signalled
	 * by DataSourceException.
	 */
	DataSourceInstanceData validateDataSourceConfiguration( DataSourceInstanceData updateDSData) throws DataSourceException;
	
	void validateCollectionStorageData(CollectionStorageData instanceStorageData)	throws CollectionException;

}
