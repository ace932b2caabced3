package com.drabenix.server.query.filter;

import com.drabenix.error.TLException;
import com.drabenix.error.server.ExternalEntryIdResolutionException;
import com.drabenix.error.server.InternalToExternalIdConversionException;
import com.drabenix.server.Server;
import com.drabenix.server.collections.Collection;
import com.drabenix.server.collections.CollectionInstanceFactory;
import com.drabenix.server.common.RequestStateManager;
import com.drabenix.server.entryid.ExternalEntryId;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.names.CollectionId;
import com.drabenix.server.names.CollectionName;
import com.drabenix.server.names.UserId;
import com.drabenix.server.query.metanodes.MetaNodeList;
import com.drabenix.server.query.metanodes.TLSMetaNode;
import com.drabenix.server.user.UserInstanceFactory;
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
 * The Document Filtering Strategy for the Users collection.
 * The default database url of a user is returned in its external form,
 * and converted back to the internal form when used as a restriction.
 */
public class UserFilterSelector extends AbstractFilterSelector {

  /**
   * The node number of the user's default database url node
   */
  protected static final int DEFAULT_DATABASE_NODE_NUMBER = 11;

  private final QueryRuntime m_queryRuntime;

  /**
   * @param queryRuntime the queryRuntime object
   * @throws TLException since of the operation on the constructor
   */
  public UserFilterSelector(final QueryRuntime queryRuntime) throws TLException {
    m_queryRuntime = queryRuntime;
  }

  public TypedValue restrictOn(final FieldSet fields, final TypedValue value) throws TLException {
    assert (fields != null) : "Fields cannot be null. TypedValue set:" + value.toString();

    // The default value of database url value is supposed to be internal, so when converting
    // back and checking for correctness, we don't do filtering on it.
    if (!isDatabaseTigInternal(value.toString())) {
      // Let's check that the default database url is being fetched
      final Iterator itFields = fields.getFields();
      while (itFields.hasNext()) {
        final MetaReference fieldRef = (MetaReference) itFields.next();
        if (DEFAULT_DATABASE_NODE_NUMBER == fieldRef.getHandle()) {
          return convertToInternalDefaultDatabaseUri(value);
        }
      }
    }

    return value;
  }

  /**
   * Non-administrators see only the user document whose login name exactly matches their own. Any
   * failure while resolving it hides the document.
   */
  public boolean filterNext(final CharArrayReference absUri) {
    // Administrators can request user documents
    if (Server.getInstance().getSecurity().userIsAdministrator()) {
      return true;
    }

    // Otherwise this must be the request of regular user
    try {
      final InternalEntryId internalEntryId = new InternalEntryId(absUri.toString(), false);
      final UserId userId = new UserId(internalEntryId.getDocumentId().getId());
      final String loginName = userId.getAssociatedName().getName();
      return loginName.equals(RequestStateManager.getUserSession().getUser().getLoginName());
    } catch (Exception e) {
      return false;
    }

  }

  public CharArrayReference filterDocumentURI(final CharArrayReference uriPath) throws TLException {
    if (isMixedFormOfEntryIdGiven(uriPath)) {
      return convertToExternalEntryIdForm(m_queryRuntime, uriPath);
    }
    return uriPath;
  }

  /**
   * The default database field is needed whole so that the full internal URI reaches the
   * conversion.
   */
  public boolean areWholeValuesRequired(final int fieldNum) {
    return m_metaNode.getFieldNumber() == fieldNum;
  }

  /**
   * Every node is kept. A failed conversion throws InternalToExternalIdConversionException out of
   * here instead of dropping the node.
   */
  public boolean filter(final QName fieldName, final MutableNode node) throws TLException {
    // If the default database url is being fetched, it is returned in the external form.
    if (m_metaNode.getFieldNumber() == node.getFieldNumber() &&
        isCharArrayReferenceParameterNotNullAndNotEmpty(node.getValue())) {
      node.setValue(convertToExternalDatabaseUri(node.getValue().toString()));
    }

    return true;
  }

  /**
   * Convert an external default database uri to an internal one
   *
   * @param value the external uri
   * @return the converted uri, or an empty value if it cannot be resolved
   * @throws TLException
   */
  private TypedValue convertToInternalDefaultDatabaseUri(final TypedValue value) throws TLException {
    TypedValue t_result;
    // The cache is keyed by the external value. Each hit hands out a copy, and only successful
    // conversions are stored.
    TypedValue cachedValue = m_restrictCaches.get(value);
    if (cachedValue != null) {
      t_result = cachedValue.copyValue(true);
    } else {
      try {
        // The internal id carries only the database id taken from the external URI. Other parts of
        // the external value are not carried over.
        final InternalEntryId internalEntryId = new InternalEntryId();
        final ExternalEntryId externalEntryId = new ExternalEntryId(m_queryRuntime, value.toString());
        internalEntryId.setDatabaseId(externalEntryId.getDatabaseName().getAssociatedId());
        cachedValue = TypedValueFactory.typedValueFor(value.getTypeId());
        cachedValue.attach(internalEntryId.toString());
        t_result = cachedValue.copyValue(true);
        m_restrictCaches.put(value, cachedValue);
      } catch (ExternalEntryIdResolutionException e) {
        // An unresolvable external URI becomes an empty value of the same type without reporting
        // an error. Other failures are reported to the runtime first.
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
   * Convert the internal uri to an external one
   *
   * @param uriPath the path
   * @return the converted uri
   * @throws TLException
   */
  private CharArrayReference convertToExternalDatabaseUri(final String uriPath) throws TLException {
    CharArrayReference result;

    // The cache is keyed by the internal URI string. Any exception is wrapped with the URI as its
    // argument and rethrown, and failures are not cached.
    CharArrayReference cachedUri = m_filterCaches.get(uriPath);
    if (cachedUri != null) {
      result = cachedUri.copy(true);
    } else {
      try {
        final ExternalEntryId externalEntryId = new ExternalEntryId();
        final InternalEntryId internalEntryId = new InternalEntryId(uriPath);
        externalEntryId.setDatabaseName(internalEntryId.getDatabaseId().getAssociatedName());
        cachedUri = new CharString(externalEntryId.toString());
        result = cachedUri.copy(true);
        m_filterCaches.put(uriPath, cachedUri);
      } catch (Exception e) {
        final InternalToExternalIdConversionException ee = new InternalToExternalIdConversionException(e);
        ee.setArguments(uriPath);
        throw ee;
      }
    }

    return result;
  }

  /**
   * Resolves the meta node of the default database node. areWholeValuesRequired and filter compare
   * field numbers against it.
   */
  protected void init() throws TLException {
    final Collection usersCollection = CollectionInstanceFactory.getCollection(CollectionId.USER_COLLECTION);
    m_metaNodeList = new MetaNodeList(usersCollection.getNodeDefinitionList());
    m_metaNode = (TLSMetaNode) m_metaNodeList.getMetaNode(DEFAULT_DATABASE_NODE_NUMBER);
    assert m_metaNode != null : "cannot find the meta node with node number: " + DEFAULT_DATABASE_NODE_NUMBER; //$NON-NLS-1$ //$NON-NLS-2$
  }

  /**
   * @param uriPath the uri path
   * @return a complete external Entry Id form as "tig:///admin/user/login-name"
   * @throws TLException
   */
  private static CharArrayReference convertToExternalEntryIdForm(final QueryRuntime queryRuntime, final CharArrayReference uriPath) throws TLException {
    final UnsyncStringBuffer buffer = new UnsyncStringBuffer();
    buffer.append("tig:///");
    buffer.append("admin");
    buffer.append('/').append(CollectionName.USER_COLLECTION.getName());
    buffer.append('/').append(getUserLogName(queryRuntime, uriPath.toString()));
    return buffer;
  }

  /**
   * @param uriPath the uri path
   * @return the loginname of the user
   * @throws TLException
   */
  private static String getUserLogName(final QueryRuntime queryRuntime, final String uriPath) throws TLException {
    // The path is parsed as an external entry id and mapped to its internal id to find the user
    // document.
    final InternalEntryId iid = new InternalEntryId(new ExternalEntryId(queryRuntime, uriPath));
    return UserInstanceFactory.getUser(iid.getDocumentId()).getLoginName();
  }

  /**
   * Helper to throw an XQuery error to the query exec engine.
   *
   * @param aRuntime the query runtime object
   * @param anError  The error to throw
   * @throws TLException is also thrown by the method
   */
  private static void notifyQueryEngineOfError(final QueryRuntime aRuntime, final TLException anError) throws TLException {
    aRuntime.error(anError);
  }

  /**
   * @param uriPath the uri path
   * @return true if the given URI path contains {tiginternal}
   */
  public static boolean isDatabaseTigInternal(String uriPath) {
    // This is a plain case-sensitive prefix test on the whole string.
    return uriPath.startsWith("tig:///{tiginternal}");
  }

}
