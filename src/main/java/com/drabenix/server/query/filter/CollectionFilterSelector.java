package com.drabenix.server.query.filter;

import com.drabenix.error.TLException;
import com.drabenix.error.server.DatabaseNameNotFoundException;
import com.drabenix.error.server.IdLookupException;
import com.drabenix.server.Server;
import com.drabenix.server.batch.OnDatabaseNameNotFoundExceptionStorageVerifier;
import com.drabenix.server.batch.StorageVerifiable;
import com.drabenix.server.collections.Collection;
import com.drabenix.server.collections.CollectionInstanceFactory;
import com.drabenix.server.database.DatabaseInstanceFactory;
import com.drabenix.server.dataobjects.CollectionDescriptor;
import com.drabenix.server.datasources.DataSourceFile;
import com.drabenix.server.datasources.RulesDataSource;
import com.drabenix.server.entryid.ExternalEntryId;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.names.CollectionId;
import com.drabenix.server.names.DataSourceId;
import com.drabenix.server.names.DataSourceName;
import com.drabenix.server.names.DataSourceNameInstanceFactory;
import com.drabenix.server.names.DatabaseId;
import com.drabenix.server.names.DatabaseName;
import com.drabenix.server.names.DatabaseNameInstanceFactory;
import com.drabenix.server.names.Id;
import com.drabenix.server.names.Name;
import com.drabenix.server.query.metanodes.MetaNodeList;
import com.drabenix.server.query.metanodes.TLSMetaNode;
import com.drabenix.server.security.TLSPermission;
import com.drabenix.server.security.TLSPermissionConstant;
import com.drabenix.server.xquery.ServerRuntime;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.TypedValueFactory;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.compile.MetaReference;
import com.drabenix.xquery.io.pushdown.FieldSet;
import com.drabenix.xquery.tlx.filter.MutableNode;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Implements {@code FilterSelector} for filtering collections.
 * 
 */
public class CollectionFilterSelector extends AbstractFilterSelector {
  /**
   * Used for opening descriptor files, logging lookup errors and storage verification; it is null
   * while `init` runs from the superclass constructor.
   */
  protected final QueryRuntime m_queryRuntime;
  private static final int PARENT_DATABASE_NODE_NUMBER = 2;
  private static final int DATASOURCE_NAME_NODE_NUMBER = 7;

  /**
   * Both meta nodes are resolved once in `init`; `filter` compares node field numbers against
   * them.
   */
  private TLSMetaNode m_datasourceNameMetaNode;
  private TLSMetaNode m_parentDatabaseMetaNode;

  /** Cache of data source names. */
  private Map<String, CharArrayReference> m_datasourceNameCaches;

  /** Cache of values to be restricted on. */
  private Map<String, TypedValue> m_datasourceNameRestrictCaches;

  /**
   * Constructor.
   * 
   * @param queryRuntime
   * @throws TLException
   *           if a problem occurs.
   */
  public CollectionFilterSelector(QueryRuntime queryRuntime) throws TLException {
    // Assigned only after the superclass constructor has already called `init()`.
    m_queryRuntime = queryRuntime;

    // Created here rather than in `init`, since nothing reads it until `restrictOn` is first
    // called.
    m_datasourceNameRestrictCaches = new HashMap<String, TypedValue>();
  }

  /**
   * {@inheritDoc}
   */
  public TypedValue restrictOn(FieldSet fieldSet, TypedValue value) throws TLException {
    // For each field in turn, a parent-database field converts the value as a database name and a
    // data-source-name field converts it as a data-source name; the first match returns, and null
    // or empty values pass unchanged.
    if (isTypedValueNotNullAndNotEmpty(value)) {
      Iterator fields = fieldSet.getFields();
      while (fields.hasNext()) {
        MetaReference reference = (MetaReference) fields.next();
        int nodeNumber = reference.getHandle();
        if (PARENT_DATABASE_NODE_NUMBER == nodeNumber) {
          return convertFromDatabaseNameToDatabaseId(value);
        }

        if (DATASOURCE_NAME_NODE_NUMBER == nodeNumber) {
          return convertFromDatasourceNameToDatasourceId(value);
        }
      }
    }
    return value;
  }

  /**
   * {@inheritDoc}
   */
  public boolean filterNext(CharArrayReference eid) {
    try {
      // Parses the internal entry id so its document id can locate the collection descriptor.
      InternalEntryId internalEid = new InternalEntryId(eid.toString(), false);
      CollectionDescriptor collectionDescriptor = getCollectionDescriptor(m_queryRuntime, internalEid.getDocumentId());
      String dbName = DatabaseInstanceFactory.getDatabase(collectionDescriptor.getParentDatabase()).getDescriptor()
              .getName();
      // Collections inside internal databases are hidden whatever their permissions.
      if (DatabaseFilterSelector.isDatabaseInternal(dbName)) {
        return false;
      }

      // Does the end user have read permission on this collection ?
      return TLSPermission
              .hasPermission(collectionDescriptor.getPermissions(), TLSPermissionConstant.COLLECTION_READ_PERMISSION);

    } catch (Exception e) {
      // Error attempting to get the collection descriptor. Don't show the collection.
      return false;
    }
  }

  /**
   * Resolves a database name to its id, wrapped in a typed value of the input's type. The typed
   * value itself is the key in `m_restrictCaches`, and a cache hit returns the cached object
   * itself, unlike the data-source path, which hands out copies.
   */
  private TypedValue convertFromDatabaseNameToDatabaseId(TypedValue value) throws TLException {
    TypedValue returnTypedValue;
    TypedValue tmpTypedValue = null;
    if (m_restrictCaches.containsKey(value)) {
      tmpTypedValue = m_restrictCaches.get(value);
      returnTypedValue = tmpTypedValue;
    } else {
      try {
        DatabaseNameInstanceFactory instanceFactory = DatabaseNameInstanceFactory.getInstance();
        DatabaseName databaseName = instanceFactory.getName(value.toString());
        String nodeNumberValue = databaseName.getAssociatedId().getId();
        returnTypedValue = TypedValueFactory.typedValueFor(value.getTypeId());
        returnTypedValue.attach(nodeNumberValue);
        m_restrictCaches.put(value, returnTypedValue);
      } catch (IdLookupException e) {
        returnTypedValue = TypedValueFactory.typedValueFor(value.getTypeId());
      } catch (TLException e) {
        notifyQueryEngineOfError(e);
        returnTypedValue = TypedValueFactory.typedValueFor(value.getTypeId());
      }
    }
    return returnTypedValue;
  }

  /**
   * Same scheme as the database conversion, but keyed by the name's string form and returning
   * `copyValue(true)` of the cached entry.
   */
  private TypedValue convertFromDatasourceNameToDatasourceId(TypedValue value) throws TLException {
    TypedValue returnTypedValue;
    String nodeNumberFieldValue = value.toString();
    TypedValue tmpTypedValue = m_datasourceNameRestrictCaches.get(nodeNumberFieldValue);
    if (null != tmpTypedValue) {
      returnTypedValue = tmpTypedValue.copyValue(true);
    } else {
      try {
        DataSourceNameInstanceFactory factoryInstance = DataSourceNameInstanceFactory.getInstance();
        DataSourceName dataSourceName = factoryInstance.getName(nodeNumberFieldValue);
        String nodeNumberValue = dataSourceName.getAssociatedId().getId();
        tmpTypedValue = TypedValueFactory.typedValueFor(value.getTypeId());
        tmpTypedValue.attach(nodeNumberValue);
        returnTypedValue = tmpTypedValue.copyValue(true);
        m_datasourceNameRestrictCaches.put(nodeNumberFieldValue, tmpTypedValue);
      } catch (IdLookupException e) {
        returnTypedValue = TypedValueFactory.typedValueFor(value.getTypeId());
      } catch (TLException e) {
        notifyQueryEngineOfError(e);
        returnTypedValue = TypedValueFactory.typedValueFor(value.getTypeId());
      }
    }
    return returnTypedValue;
  }

  /**
   * {@inheritDoc}
   */
  protected void init() throws TLException {
    // Runs from the superclass constructor, so it initialises `m_datasourceNameCaches` here; a
    // field initializer would run after this call and replace it.
    Collection colection = CollectionInstanceFactory.getCollection(CollectionId.COLLECTION_COLLECTION);
    m_metaNodeList = new MetaNodeList(colection.getNodeDefinitionList());
    m_parentDatabaseMetaNode = (TLSMetaNode) m_metaNodeList.getMetaNode(PARENT_DATABASE_NODE_NUMBER);
    m_datasourceNameMetaNode = (TLSMetaNode) m_metaNodeList.getMetaNode(DATASOURCE_NAME_NODE_NUMBER);
    m_datasourceNameCaches = new HashMap<String, CharArrayReference>();
  }

  /**
   * {@inheritDoc}
   */
  public boolean areWholeValuesRequired(int fieldNumber) {
    // Field 2 or 7 needs whole values, because `filter` converts the complete id string.
    return (PARENT_DATABASE_NODE_NUMBER == fieldNumber || DATASOURCE_NAME_NODE_NUMBER == fieldNumber);
  }

  /**
   * {@inheritDoc}
   */
  public boolean filter(QName tagName, MutableNode node) throws TLException {
    // A node's field number is checked against the parent-database field first and the
    // data-source-name field second; any other node passes.
    if (m_parentDatabaseMetaNode.getFieldNumber() == node.getFieldNumber()) {
      return convertDatabaseIdToDatabaseName(node);
    }

    if (m_datasourceNameMetaNode.getFieldNumber() == node.getFieldNumber()) {
      return convertDatasourceIdToDataSourceName(node);
    }

    return true;
  }

  /**
   * Converts databaseIds to databases names in order to apply the filter.
   * 
   * @param node
   *          the node to use for the conversion.
   * @return 'true' if database ids converted correctly, 'false' otherwise.
   * @throws TLException
   *           if conversion cannot be carried out.
   */
  private boolean convertDatabaseIdToDatabaseName(MutableNode node) throws TLException {
    boolean returnValue = true;
    // The raw id string is the cache key in `m_filterCaches`, and only successful conversions are
    // stored.
    String nodeNumber = node.getValue().toString();
    if (m_filterCaches.containsKey(nodeNumber)) {
      node.setValue(m_filterCaches.get(nodeNumber));
    } else {
      CharArrayReference key = null;
      try {
        DatabaseId databaseId = new DatabaseId(nodeNumber);
        Name databaseName = databaseId.getAssociatedName();
        key = new CharString(databaseName.getName());
        m_filterCaches.put(nodeNumber, key);
        node.setValue(key);
      } catch (DatabaseNameNotFoundException e) {
        // The verifier decides whether the exception is rethrown or the
        // storage is verified and the collection skipped.
        StorageVerifiable onDatabaseNameNotFoundExceptionStorageVerifier = new OnDatabaseNameNotFoundExceptionStorageVerifier(
                nodeNumber);
        // A missing name either aborts the query with the original exception or, after storage
        // verification, hides this collection.
        if (onDatabaseNameNotFoundExceptionStorageVerifier.shouldThrowException()) {
          throw e;
        } else {
          // Do verification of the collection, then skip it.
          onDatabaseNameNotFoundExceptionStorageVerifier.verify(m_queryRuntime);
          returnValue = false;
        }
      }
    }

    return returnValue;
  }

  private boolean convertDatasourceIdToDataSourceName(MutableNode node) {

    boolean returnValue = true;

    // Cache hits reuse the stored name. Misses take the name from the data source's descriptor,
    // and only successes are cached.
    String nodeNumber = node.getValue().toString();
    CharArrayReference key = m_datasourceNameCaches.get(nodeNumber);
    if (null != key) {
      node.setValue(key);
    } else {
      try {
        // The descriptor's name, as DatasourceFilterSelector names a data source: a DataSourceName
        // would look up the data source's id by a query over the data-source documents, whose
        // collection URIs are named through this filter while a data source's own lookup runs.
        RulesDataSource datasource = Server.getDatasource(new DataSourceId(nodeNumber));
        // Unknown or unreadable data sources produce false and leave the node's id unchanged.
        returnValue = datasource != null;
        if (returnValue)
          key = new CharString(datasource.getDelegatingDataSource().getDataSourceDescriptor().getName());
      } catch (TLException e) {
        returnValue = false;
      }

      if (returnValue) {
        node.setValue(key);
        m_datasourceNameCaches.put(nodeNumber, key);
      }

    }

    // false when the data source name could not be looked up
    return returnValue;
  }

  /**
   * Error used to notify the Query Engine of an error occurred in the filter.
   * 
   * @param cause
   * @throws TLException
   *           if a problem occurs.
   */
  private void notifyQueryEngineOfError(TLException cause) throws TLException {
    // Logs at level 2 instead of raising an error, so the caller can still return an empty value.
    m_queryRuntime.log(2, cause);
  }

  /**
   * {@inheritDoc}
   */
  public CharArrayReference filterDocumentURI(CharArrayReference eid) throws TLException {
    CharArrayReference convertedEID = eid;
    if (isMixedFormOfEntryIdGiven(eid)) {
      convertedEID = convertToExternalEntryIdForm(m_queryRuntime, eid);
    }
    return convertedEID;
  }

  private static CharArrayReference convertToExternalEntryIdForm(QueryRuntime queryRuntime, CharArrayReference eid)
          throws TLException {
    UnsyncStringBuffer retMixCharArrRef = new UnsyncStringBuffer();
    // Add the tiger header.
    retMixCharArrRef.append(TIG_EXTERNAL);
    InternalEntryId internalEid = new InternalEntryId(new ExternalEntryId(queryRuntime, eid));
    CollectionDescriptor collectionDescriptor = getCollectionDescriptor(queryRuntime, internalEid.getDocumentId());
    // The database name comes from the descriptor's parent-database id.
    retMixCharArrRef.append(new DatabaseId(collectionDescriptor.getParentDatabase().getId()).getAssociatedName()
            .getName());
    // Add the collection name.
    retMixCharArrRef.append('/').append(collectionDescriptor.getName());
    return retMixCharArrRef;
  }

  /**
   * Reads a collection descriptor document from the collection-of-collections by document id;
   * `filterNext` and `convertToExternalEntryIdForm` both use it.
   */
  protected static CollectionDescriptor getCollectionDescriptor(QueryRuntime queryRuntime, Id documentId)
          throws TLException {
    Collection collection = CollectionInstanceFactory.getCollection(CollectionId.COLLECTION_COLLECTION);
    DataSourceFile collectionDescriptorFile = null;
    try {
      collectionDescriptorFile = collection.openFile(queryRuntime, documentId);
      return collectionDescriptorFile.unmarshall(ServerRuntime.getInstance(), CollectionDescriptor.class);
    } finally {
      // The file stays null if `openFile` throws, so close is attempted only for a file that was
      // actually opened, including when unmarshalling fails.
      if (null != collectionDescriptorFile) {
        collectionDescriptorFile.close(queryRuntime);
      }
    }
  }
}
