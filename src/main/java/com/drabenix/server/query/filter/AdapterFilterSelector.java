package com.drabenix.server.query.filter;

import com.drabenix.error.TLException;
import com.drabenix.error.server.DataSourceIdToNameException;
import com.drabenix.error.server.DatasourceNameNotFoundException;
import com.drabenix.error.server.IdLookupException;
import com.drabenix.server.Server;
import com.drabenix.server.collections.Collection;
import com.drabenix.server.collections.CollectionInstanceFactory;
import com.drabenix.server.names.AdapterId;
import com.drabenix.server.names.CollectionId;
import com.drabenix.server.names.CollectionName;
import com.drabenix.server.names.DataSourceId;
import com.drabenix.server.names.DataSourceName;
import com.drabenix.server.names.DataSourceNameInstanceFactory;
import com.drabenix.server.names.Name;
import com.drabenix.server.query.metanodes.MetaNodeList;
import com.drabenix.server.query.metanodes.TLSMetaNode;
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

import java.util.Iterator;

/**
 * Implements {@link FilterSelector} for adapters.
 * 
 */
public class AdapterFilterSelector extends AbstractFilterSelector {

  /**
   * Only the lookup error path uses this, to report failures to the running query.
   */
  private final QueryRuntime m_queryRuntime;
  /**
   * Handle of the descriptor-name field; `init` resolves its meta node from the adapter
   * collection's node definitions.
   */
  private static final int DESCRIPTOR_NAME_NODE_NUMBER = 104;

  /**
   * Constructor.
   * 
   * @param queryRuntime
   * @throws TLException
   *           if a problem occurs.
   */
  public AdapterFilterSelector(QueryRuntime queryRuntime) throws TLException {
    // `init()` has already run from the superclass constructor before this assignment, so `init`
    // must not rely on `m_queryRuntime`.
    m_queryRuntime = queryRuntime;
  }

  /**
   * {@inheritDoc}
   */
  public TypedValue restrictOn(FieldSet fieldSet, TypedValue value) throws TLException {
    // Null or empty values, and values whose field set contains no field with handle 104, are
    // returned unchanged.
    if (isTypedValueNotNullAndNotEmpty(value)) {
      Iterator fields = fieldSet.getFields();
      while (fields.hasNext()) {
        MetaReference reference = (MetaReference) fields.next();
        int nodeNumber = reference.getHandle();
        // The first matching field decides; the name is replaced by the id that is actually
        // stored.
        if (DESCRIPTOR_NAME_NODE_NUMBER == nodeNumber) {
          return convertFromDatasourceNameToDatasourceId(value);
        }
      }
    }
    return value;
  }

  /**
   * Resolves a data-source name to its id, wrapped in a typed value of the input's type.
   * Successful results are cached under "N"+name, and each call returns `copyValue(true)` of the
   * cached entry rather than the entry itself.
   */
  private TypedValue convertFromDatasourceNameToDatasourceId(TypedValue value) throws TLException {
    TypedValue returnTypedValue;
    String nodeNumberFieldValue = value.toString();
    // The "N" prefix separates name-to-id entries from the "I"+id entries in the same map.
    String cacheKey = "N" + nodeNumberFieldValue;
    TypedValue tmpTypedValue = (TypedValue) m_filterCaches.get(cacheKey);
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
        m_filterCaches.put(cacheKey, tmpTypedValue);
      } catch (IdLookupException e) {
        // An unknown name yields an empty value of the same type, so the restriction matches
        // nothing; it is not cached and is looked up again next time.
        returnTypedValue = TypedValueFactory.typedValueFor(value.getTypeId());
      } catch (TLException e) {
        // Other lookup errors are reported to the query runtime; if that call throws, the
        // exception propagates, otherwise an empty value is returned.
        notifyQueryEngineOfError(m_queryRuntime, e);
        returnTypedValue = TypedValueFactory.typedValueFor(value.getTypeId());
      }
    }
    return returnTypedValue;
  }

  /**
   * {@inheritDoc}
   */
  protected void init() throws TLException {
    Collection adapterCollection = CollectionInstanceFactory.getCollection(CollectionId.ADAPTER_COLLECTION);
    m_metaNodeList = new MetaNodeList(adapterCollection.getNodeDefinitionList());
    m_metaNode = (TLSMetaNode) m_metaNodeList.getMetaNode(DESCRIPTOR_NAME_NODE_NUMBER);
    // Holds only when assertions are enabled; otherwise a missing meta node surfaces later as a
    // NullPointerException in `filter` or `areWholeValuesRequired`.
    assert m_metaNode != null : "cannot find the meta node with node number: " + DESCRIPTOR_NAME_NODE_NUMBER;
  }

  /**
   * {@inheritDoc}
   */
  public boolean areWholeValuesRequired(int fieldNumber) {
    // Asks for the full value only of the descriptor-name field, since `filter` must convert the
    // whole id and cannot work on fragments.
    return m_metaNode.getFieldNumber() == fieldNumber;
  }

  /**
   * {@inheritDoc}
   */
  public boolean filter(QName tagName, MutableNode node) throws TLException {
    // Only non-empty values of the descriptor-name field are converted; all other nodes pass
    // unchanged.
    if (m_metaNode.getFieldNumber() == node.getFieldNumber()
            && isCharArrayReferenceParameterNotNullAndNotEmpty(node.getValue())) {
      CharArrayReference key = null;
      String nodeNumber = node.getValue().toString();
      key = convertFromDatasourceIdToDatasourceName(nodeNumber);
      // `NULL_REFERENCE` marks an id with no data-source name, and the node is rejected.
      if (key == CharArrayReference.NULL_REFERENCE) {
        return false;
      }
      node.setValue(key);
    }
    return true;
  }

  /**
   * Only administrators can see adapters.
   */
  public boolean filterNext(CharArrayReference eid) {
    // The decision ignores `eid`; it depends only on the current user's administrator status.
    return Server.getInstance().getSecurity().userIsAdministrator();
  }

  /**
   * Resolves a data-source id to its name, caching successes under "I"+id.
   */
  private CharArrayReference convertFromDatasourceIdToDatasourceName(String nodeNumber) throws TLException {
    CharArrayReference returnCharArrayRef;
    String cacheKey = "I" + nodeNumber;
    if (m_filterCaches.containsKey(cacheKey)) {
      returnCharArrayRef = m_filterCaches.get(cacheKey);
    } else {
      try {
        Name dataSourceName = new DataSourceId(nodeNumber).getAssociatedName();
        returnCharArrayRef = new CharString(dataSourceName.getName());
      } catch (DatasourceNameNotFoundException e) {
        // Returned directly, so missing names are not cached and are retried on every call.
        return CharArrayReference.NULL_REFERENCE;
      } catch (TLException e) {
        // Any other failure is wrapped with the offending id as its argument and rethrown, which
        // aborts filtering.
        DataSourceIdToNameException exc = new DataSourceIdToNameException(e);
        exc.setArguments(nodeNumber);
        throw exc;
      }
      m_filterCaches.put(cacheKey, returnCharArrayRef);
    }
    return returnCharArrayRef;
  }

  /**
   * {@inheritDoc}
   */
  public CharArrayReference filterDocumentURI(CharArrayReference eid) throws TLException {
    CharArrayReference convertedEID = eid;
    if (isMixedFormOfEntryIdGiven(eid)) {
      convertedEID = convertToExternalEntryIdForm(eid);
    }
    return convertedEID;
  }

  private static CharArrayReference convertToExternalEntryIdForm(CharArrayReference eid) throws TLException {
    UnsyncStringBuffer retMixCharArrRef = new UnsyncStringBuffer();
    String adapterId = eid.toString();
    // Add the tiger header.
    retMixCharArrRef.append(TIG_EXTERNAL);
    // Add admin.
    retMixCharArrRef.append("admin");
    // Add the collection name.
    retMixCharArrRef.append('/').append(CollectionName.ADAPTER_COLLECTION.getName());
    // Add the adapter name.
    retMixCharArrRef.append('/').append(getAdapterName(adapterId));
    return retMixCharArrRef;
  }

  private static String getAdapterName(String adpId) throws TLException {
    String adapterId = adpId.substring(adpId.lastIndexOf('/') + 1);
    return Server.getAdapter(new AdapterId(adapterId)).getName().getName();
  }

  /**
   * Error used to notify the Query Engine of an error occurred in the filter.
   * 
   * @param queryRuntime
   * @param cause
   * 
   * @throws TLException
   *           if an error occurs.
   */
  private static void notifyQueryEngineOfError(QueryRuntime queryRuntime, TLException cause) throws TLException {
    queryRuntime.error(cause);
  }
}
