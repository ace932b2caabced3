package com.drabenix.server.query.filter;

import com.drabenix.error.TLException;
import com.drabenix.error.server.ExternalEntryIdResolutionException;
import com.drabenix.error.server.InternalURIToExternalURIException;
import com.drabenix.server.Server;
import com.drabenix.server.collections.Collection;
import com.drabenix.server.collections.CollectionInstanceFactory;
import com.drabenix.server.datasources.RulesDataSource;
import com.drabenix.server.entryid.ExternalEntryId;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.names.CollectionId;
import com.drabenix.server.names.CollectionName;
import com.drabenix.server.names.DataSourceId;
import com.drabenix.server.query.XQueryEngineExtension;
import com.drabenix.server.query.metanodes.MetaNodeList;
import com.drabenix.server.query.metanodes.TLSMetaNode;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.Strings;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.AbstractOutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.TypedValueFactory;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryStatement;
import com.drabenix.xquery.common.StandaloneQueryContext;
import com.drabenix.xquery.compile.MetaReference;
import com.drabenix.xquery.io.pushdown.FieldSet;
import com.drabenix.xquery.tlx.filter.MutableNode;

import java.net.MalformedURLException;
import java.util.Iterator;

/**
 * The Document Filtering Strategy for the Datasources collection.
 * The collection URI node of a datasource is returned in its external form,
 * and external collection URIs used as restrictions are converted to the internal form.
 */
public class DatasourceFilterSelector extends AbstractFilterSelector {
  /**
   * the collection URI node number of the datasource collection
   */
  private static final int COLLECTION_URIREF_NODE_NUMBER = 6;

  /**
   * the query runtime
   */
  private final QueryRuntime m_queryRuntime;
  /**
   * Id of the datasource document last passed to filterNext, taken from the last path segment of
   * its URI; it is used only to log a failed conversion in filter.
   */
  private String m_datasourceID;

  /**
   * @param queryRuntime the query runtime object
   */
  public DatasourceFilterSelector(QueryRuntime queryRuntime) throws TLException {
    m_queryRuntime = queryRuntime;
  }

  /**
   * Only a restriction on the collection URI field whose value starts with tig: is converted;
   * values for any other field, or values in another form, pass through unchanged. The first
   * matching field in the set ends the scan.
   */
  @Override
  public TypedValue restrictOn(final FieldSet fields, final TypedValue value) throws TLException {
    // null value or empty value means no restrict
    if (!isTypedValueNotNullAndNotEmpty(value)) {
      return value;
    }

    final Iterator itFields = fields.getFields();
    while (itFields.hasNext()) {
      final MetaReference fieldRef = (MetaReference) itFields.next();
      if (COLLECTION_URIREF_NODE_NUMBER == fieldRef.getHandle()) {
        if (Strings.startsWith(value, "tig:")) {
          return convertFromExternalToInternalCollectionUri(value);
        }
      }
    }

    return value;
  }

  /**
   * On a cache miss, resolves the external URI to an entry id, attaches its internal URL form to a
   * new value of the same type and caches that value; the caller always gets a copy, never the
   * cached instance. Failures yield a fresh value of the same type with nothing attached, after
   * reporting to the query runtime except for an unresolvable URI.
   */
  private TypedValue convertFromExternalToInternalCollectionUri(final TypedValue value) throws TLException {
    TypedValue t_result;
    TypedValue cachedValue = m_restrictCaches.get(value);
    if (cachedValue != null) {
      t_result = cachedValue.copyValue(true);
    } else {
      try {
        final ExternalEntryId externalEntryId = new ExternalEntryId(m_queryRuntime, value);
        final String t_internalForm = new InternalEntryId(externalEntryId).toUrl().toString();
        cachedValue = TypedValueFactory.typedValueFor(value.getTypeId());
        cachedValue.attach(t_internalForm);
        t_result = cachedValue.copyValue(true);
        m_restrictCaches.put(value, cachedValue);
      } catch (ExternalEntryIdResolutionException e) {
        t_result = TypedValueFactory.typedValueFor(value.getTypeId());
      } catch (TLException e) {
        notifyQueryEngineOfError(m_queryRuntime, e);
        t_result = TypedValueFactory.typedValueFor(value.getTypeId());
      } catch (Exception e) {
        notifyQueryEngineOfError(m_queryRuntime, new TLException(e));
        t_result = TypedValueFactory.typedValueFor(value.getTypeId());
      }
    }

    return t_result;
  }

  /**
   * converter from internal form to external form
   */
  static class ExternalURIResolver {
    private final QueryRuntime m_queryRuntime;
    private final InternalEntryId m_internalCollectionEntryId;
    private final UnsyncStringBuffer m_resolvedExternalURI;

    ExternalURIResolver(QueryRuntime queryRuntime, InternalEntryId entryId) {
      m_queryRuntime = queryRuntime;
      m_internalCollectionEntryId = entryId;
      m_resolvedExternalURI = new UnsyncStringBuffer("tig:///");
    }

    ExternalEntryId toExternal() throws MalformedURLException, TLException {
      final String t_databaseId = m_internalCollectionEntryId.getDatabaseId().getId();
      final String t_collectionId = m_internalCollectionEntryId.getCollectionId().getId();
      AbstractOutputSequence seqOut = new AbstractOutputSequence() {
        public void storeText(int typeId, CharArrayReference data, int count, boolean endOfSequence) {
          m_resolvedExternalURI.append(data).append('/');
        }
      };
      // Get the database name
      XQueryStatement statement =
          XQueryEngineExtension.getInstance().createTransientQuery(
              " doc('tiginternal:///admin/database/" + t_databaseId + "')/tig:database-descriptor/tig:name/text()");
      // Closed in finally so the transient statement is released even when execution throws.
      try {
        statement.execute(new StandaloneQueryContext(), seqOut);
      } finally {
        statement.close();
      }

      // Get the collection name
      statement =
          XQueryEngineExtension.getInstance().createTransientQuery(
              " doc('tiginternal:///admin/collection/" + t_collectionId + "')/tig:collection-descriptor/tig:name/text()");
      try {
        statement.execute(new StandaloneQueryContext(), seqOut);
      } finally {
        statement.close();
      }

      return new ExternalEntryId(m_queryRuntime, m_resolvedExternalURI);
    }
  }

  /**
   * Finds the meta node for field node 6 of the datasource collection; areWholeValuesRequired and
   * filter compare field numbers against it, so it must be set before either is called.
   */
  protected void init() throws TLException {
    final Collection datasourceCollection = CollectionInstanceFactory.getCollection(CollectionId.DATASOURCE_COLLECTION);
    m_metaNodeList = new MetaNodeList(datasourceCollection.getNodeDefinitionList());
    m_metaNode = (TLSMetaNode) m_metaNodeList.getMetaNode(COLLECTION_URIREF_NODE_NUMBER);
    assert m_metaNode != null : "cannot find the meta node with node number: " + COLLECTION_URIREF_NODE_NUMBER; //$NON-NLS-1$ //$NON-NLS-2$
  }

  /**
   * Requests the full value only for the collection URI field, since filter replaces that whole
   * value.
   */
  public boolean areWholeValuesRequired(final int fieldNum) {
    return m_metaNode.getFieldNumber() == fieldNum;
  }

  /**
   * Rewrites a non-empty collection URI value in place to its external form and keeps the node.
   * When conversion fails, the failure is logged on the datasource named by m_datasourceID, if one
   * is registered, and false is returned; other exceptions propagate.
   */
  public boolean filter(final QName fieldName, final MutableNode node) throws TLException {
    try {
      if (m_metaNode.getFieldNumber() == node.getFieldNumber() && isCharArrayReferenceParameterNotNullAndNotEmpty(node.getValue())) {
        node.setValue(convertFromInternalToExternalCollectionUri(node.getValue().toString()));
      }

      return true;
    } catch (InternalURIToExternalURIException e) {
      RulesDataSource datasource = Server.getDatasource(new DataSourceId(m_datasourceID));
      if (datasource != null) {
        datasource.logInAccessibleCollection(e, node.getValue().toString());
      }
    }
    return false;
  }

  public boolean filterNext(final CharArrayReference absUri) {
    final String t_absUri = absUri.toString();
    // The id is the text after the last slash; e.g. .../datasource/ds42 gives ds42, and a URI
    // without a slash gives the whole string because lastIndexOf returns -1.
    m_datasourceID = t_absUri.substring(t_absUri.lastIndexOf('/') + 1);
    return (Server.getInstance().getSecurity().userIsAdministrator());
  }

  /**
   * convert the internal uri to an external one
   */
  private CharArrayReference convertFromInternalToExternalCollectionUri(final String uriPath) throws TLException {
    CharArrayReference result;
    // Keyed by the internal URI string; a hit returns a copy so the cached reference is not
    // shared. Only a MalformedURLException is wrapped, with the URI path as argument, into the
    // exception that filter handles; other TLExceptions from resolution propagate unchanged.
    CharArrayReference cachedUri = m_filterCaches.get(uriPath);
    if (cachedUri != null) {
      result = cachedUri.copy(true);
    } else {
      try {
        final InternalEntryId internalEntryId = new InternalEntryId(uriPath);
        final ExternalURIResolver resolver = new ExternalURIResolver(m_queryRuntime, internalEntryId);
        cachedUri = new CharString(resolver.toExternal().toUrl().toString());
        result = cachedUri.copy(true);
        m_filterCaches.put(uriPath, cachedUri);
      } catch (MalformedURLException e) {
        final InternalURIToExternalURIException ee = new InternalURIToExternalURIException(e);
        ee.setArguments(uriPath);
        throw ee;
      }
    }

    return result;
  }

  public CharArrayReference filterDocumentURI(final CharArrayReference uriPath) throws TLException {
    if (isMixedFormOfEntryIdGiven(uriPath)) {
      return convertToExternalEntryIdForm(uriPath);
    }
    return uriPath;
  }

  /**
   * @param uriPath the uri path
   * @return a complete external Entry Id form as "tig:///admin/datasource/datasource-name"
   * @throws TLException
   */
  private static CharArrayReference convertToExternalEntryIdForm(CharArrayReference uriPath) throws TLException {
    final UnsyncStringBuffer buffer = new UnsyncStringBuffer();
    buffer.append("tig:///");
    buffer.append("admin");
    buffer.append('/').append(CollectionName.DATASOURCE_COLLECTION.getName());
    buffer.append('/').append(getDataSourceName(uriPath.toString()));
    return buffer;
  }

  /**
   * @param uriPath the uri path
   * @return the data source name
   * @throws TLException
   */
  private static String getDataSourceName(String uriPath) throws TLException {
    final String id = uriPath.substring(uriPath.lastIndexOf('/') + 1);
    final DataSourceId datasourceId = new DataSourceId(id);
    RulesDataSource datasource = Server.getDatasource(datasourceId);
    if (datasource != null) {
      // The descriptor's name: a DataSourceName would look up the id of the data source by a query
      // over these very documents, which a data source's own lookup (at its start) is running.
      return datasource.getDelegatingDataSource().getDataSourceDescriptor().getName();
    }
    // When the id names no registered datasource, the raw id stands in for the name as the last
    // segment.
    return datasourceId.getId();
  }

  /**
   * Helper to throw an XQuery error to the query exec engine.
   *
   * @param queryRuntime the query runtime object
   * @param anError The error to throw
   * @throws TLException is also thrown by the method
   */
  private static void notifyQueryEngineOfError(final QueryRuntime queryRuntime, final TLException anError) throws TLException {
    // The query runtime may throw here, in which case the callers' fallback value is never
    // returned.
    queryRuntime.error(anError);
  }
}
