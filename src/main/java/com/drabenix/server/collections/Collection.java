/*
 * Declares the contract for a collection: naming, storage configuration, node definitions,
 * validation documents, index patterns, permissions, lifecycle and querying. Because it extends
 * CollectionDataSource, Permissible and IndexConfigurable, any implementation also serves as a
 * data source, a permission target and an index configuration target. Many operations take a
 * QueryRuntime. Validation documents, their compiled forms and their lookups are identified by
 * plain int versions.
 */
package com.drabenix.server.collections;

import com.drabenix.error.TLException;
import com.drabenix.error.server.CollectionAllocateNodeDefinitionException;
import com.drabenix.error.server.CollectionException;
import com.drabenix.error.server.CollectionOpenException;
import com.drabenix.error.server.CollectionQueryException;
import com.drabenix.error.server.CollectionValidationDocumentException;
import com.drabenix.error.server.DynamicNodeAllocationNotSupportedException;
import com.drabenix.error.server.IdLookupException;
import com.drabenix.error.server.NameCreationException;
import com.drabenix.error.server.NameLookupException;
import com.drabenix.error.server.QueryFailedException;
import com.drabenix.server.dataobjects.CollectionDescriptor;
import com.drabenix.server.dataobjects.CollectionStorageData;
import com.drabenix.server.dataobjects.DisabledFeatures;
import com.drabenix.server.dataobjects.GrantList;
import com.drabenix.server.dataobjects.NamespaceTableData;
import com.drabenix.server.dataobjects.NodeDefinitionData;
import com.drabenix.server.dataobjects.NodeDefinitions;
import com.drabenix.server.dataobjects.PatternType;
import com.drabenix.server.dataobjects.PrefixTable;
import com.drabenix.server.dataobjects.ValidatingDocument;
import com.drabenix.server.dataobjects.ValidationDocumentUri;
import com.drabenix.server.dataobjects.types.ValidationDocumentUriTypeType;
import com.drabenix.server.datasources.CollectionDataSource;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.features.DisableableFeatureSet;
import com.drabenix.server.index.IndexConfigurable;
import com.drabenix.server.index.datatype.Selector;
import com.drabenix.server.names.Id;
import com.drabenix.server.names.Name;
import com.drabenix.server.nodedefinitions.NodeDefinition;
import com.drabenix.server.plugin.PluginExtendedFeatures;
import com.drabenix.server.security.Permissible;
import com.drabenix.server.trigger.Trigger;
import com.drabenix.server.xml.DTD;
import com.drabenix.server.xml.SampleXMLDocument;
import com.drabenix.server.xml.Schema;
import com.drabenix.server.xquery.Renderable;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.tlx.filter.FilterSelector;

import java.io.InputStream;
import java.net.URI;
import java.util.List;

public interface Collection extends CollectionDataSource, Permissible, IndexConfigurable {

   /**
    * This should be used by an operation that would cause the collection to be
    * reloaded from stable storage
    * 
    * @throws CollectionException
    */
   public void reload(QueryRuntime queryRuntime) throws CollectionException;

   /**
    * Set a new name for this collection.
    * 
    * @throws CollectionException
    */
   public void setName(String path) throws CollectionException;

   /**
    * Set Description
    * 
    * @param description
    */
   public void setDescription(String description);

   /**
    * Set DataSource ID
    * 
    * @param dataSource
    */
   public void setDataSource(Id dataSource);

   /**
    * Set new validation document
    * 
    * @param vd
    */
   public void setValidatingDocument(ValidatingDocument vd);

   /**
    * Four overloads install node definitions: from a ready NodeDefinitions object, which declares
    * no checked exception, or from a Schema or DTD, optionally with a root QName, which may fail
    * with TLException.
    */
   public void setNodeDefinitions(QueryRuntime queryRuntime, NodeDefinitions nd);

   public void setNodeDefinitions(QueryRuntime queryRuntime, Schema schema, QName root) throws TLException;

   public void setNodeDefinitions(QueryRuntime queryRuntime, DTD dtd) throws TLException;

   public void setNodeDefinitions(QueryRuntime queryRuntime, DTD dtd, QName root) throws TLException;

   /**
    * The parent database is read and set as an Id rather than as a name.
    */
   public Id getParentDatabase();

   public void setParentDatabase(Id dbId);

   public void setDisabledFeatures(DisabledFeatures disabledFeatures);

   public CollectionStorageData getStorageData();

   /**
    * Storage configuration can be set from a parsed CollectionStorageData or from a raw
    * InputStream, the latter also taking a QueryRuntime; both report failure as
    * CollectionException.
    */
   public void setStorageData(CollectionStorageData scd) throws CollectionException;

   public void setStorageData(QueryRuntime queryRuntime, InputStream configStream) throws CollectionException;

   public void setNamespaceTable(NamespaceTableData nsTableData);

   /**
    * Turning validation on or off can fail with a validation-document exception, unlike the plain
    * boolean getter below it.
    */
   public void setValidationEnabled(boolean value) throws CollectionValidationDocumentException;

   public boolean isValidationEnabled();

   /**
    * Looking up the collection's own Id can fail with IdLookupException, while getName below can
    * fail with name creation or name lookup errors.
    */
   public Id getCollectionId() throws IdLookupException;

   /**
    * Dynamically add a node to be managed by this collection. This may be done
    * to collections managed by a database that implicitly allows nodes to be
    * added/managed.
    * 
    * @param qName
    * @param nodeDefinitionData
    * @return the node definition for the qName managed by this collection
    * @throws DynamicNodeAllocationNotSupportedException
    */
   public NodeDefinition allocateNodeDefinition(QueryRuntime queryRuntime, QName qName, NodeDefinitionData nodeDefinitionData, int nodeNameTypeValue) throws CollectionAllocateNodeDefinitionException, DynamicNodeAllocationNotSupportedException;

   public void buildNodeDefinitions(QueryRuntime queryRuntime, SampleXMLDocument sample) throws TLException;

   public boolean hasBeenWritten();

   public void open(QueryRuntime queryRuntime) throws CollectionOpenException;

   public Name getName() throws NameCreationException, NameLookupException;

   public int getDataModelVersion();

   public NamespaceTable getNamespaceList() throws CollectionException;

   public InputSequence queryDescriptor(QueryRuntime queryRuntime) throws CollectionQueryException;

   /**
    * Returns a Queriable rather than an InputSequence like queryDescriptor, and takes the caller's
    * entry id and a filter selector in addition to the runtime.
    */
   public Queriable queryDocuments(QueryRuntime queryRuntime, InternalEntryId creatorLocalStorage, FilterSelector filterSelector) throws QueryFailedException;

   /**
    * Returns an int version of the same kind that getValidationDocuments and the compiled-document
    * accessors further down accept.
    */
   public int getLatestValidationVersion() throws CollectionValidationDocumentException;

   public List<ValidationDocumentUri> getValidationDocument() throws CollectionValidationDocumentException;
   
   public List<ValidationDocumentUri>getValidationDocuments(int version) throws CollectionValidationDocumentException;
   
   public int getVersion(QueryRuntime queryRuntime);

   public GrantList getPermissions();

   /**
    * Each setValidation overload returns an int; only the third lets the caller pass a version,
    * while the first takes a single document string and the others take a list.
    */
   public int setValidation(String document, ValidationDocumentUriTypeType type, CharArrayReference namespaceName) throws CollectionException, CollectionValidationDocumentException;
   
   public int setValidation(List<ValidationDocumentUri> documents, ValidationDocumentUriTypeType type, CharArrayReference namespaceName) throws CollectionException, CollectionValidationDocumentException;
   
   public int setValidation(List<ValidationDocumentUri> documents, ValidationDocumentUriTypeType type, int version, CharArrayReference namespaceName) throws CollectionException, CollectionValidationDocumentException; 

   public CollectionDescriptor getCollectionDescriptor();

   public String getDataSourceName() throws NameCreationException, NameLookupException;

   public boolean hasNodeAllocated();

   public void resetHasNodeAllocatedFlag();

   public void setRequiresSaving();

   public DisableableFeatureSet getFeatureSet();

   public void save(QueryRuntime queryRuntime) throws CollectionException;

   public boolean isDatasourceAssociated();

   public Statistics getStatistics();

   /**
    * Setting the descriptor may fail with TLException, while getCollectionDescriptor and
    * getDescriptor both return a CollectionDescriptor without declaring checked exceptions.
    */
   public void setCollectionDescriptor(CollectionDescriptor collectionDescriptor) throws TLException;

   /**
    * Compiled validation documents are stored per version through this setter, its getter and its
    * remover, all keyed by the same int.
    */
   public void setCompiledValidationDocument(CompiledValidationDocumentCache compiledValidation, int version);

   public CompiledValidationDocumentCache getCompiledValidationDocument(int version);

   public void removeCompiledValidationDocument(int version);

   public void refresh(QueryRuntime runtime) throws TLException;

   public void refreshOnError(QueryRuntime queryRuntime) throws TLException;

   public PluginExtendedFeatures getPluginExtendedFeatures();

   /**
    * Cloning needs the target URI plus both the data source's Id and the data source object
    * itself, and returns a Collection.
    */
   public Collection cloneCollection(QueryRuntime queryRuntime, URI collectionURI, Id dataSourceId, CollectionDataSource dataSource) throws TLException;

   public boolean isAdministrative();

   public CollectionDescriptor getDescriptor();

   public Collection registerLocalSession();

   public QName setNodeDataType(QueryRuntime queryRuntime, String path, QName type) throws TLException;

   public boolean supportsReplication();

   /**
    * Takes a rollback flag in addition to the runtime and reports failure as CollectionException,
    * as reload does.
    */
   public void reloadForUpdate(QueryRuntime queryRuntime, boolean rollback) throws CollectionException;

   /**
    * Takes no runtime, whereas resolveCollectionDataSource below needs one and may throw
    * TLException.
    */
   public CollectionDataSource getCollectionDataSource();

   public boolean isNative();
   
   public boolean shouldGenerateNodeDefinitions();
   
   public void setPrefixTable(PrefixTable prefixTable);
   
   public PrefixTable getPrefixTable();
   
   public CollectionDataSource resolveCollectionDataSource(QueryRuntime queryRuntime) throws TLException; 

   /**
    * Index patterns are exposed as a list; setIndexPattern returns an int, and removeIndexPattern
    * takes an int index and reports the outcome as a boolean.
    */
   public List<PatternType> getIndexPatterns();

   public int setIndexPattern(PatternType pattern);

   public boolean removeIndexPattern(int patternIndex);

   public Selector getIndexPatternSelector();

   public boolean isCopy();
   
   public boolean alreadyReloaded();
   
   public Trigger getTrigger(String triggerName) throws TLException;
   
   public Renderable memorialize();
   
   public int getNodeSize();
   
   public String getSemanticID();
}
