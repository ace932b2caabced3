package com.drabenix.server.query.filter;

import com.drabenix.error.TLException;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.security.TLSPermission;
import com.drabenix.server.security.TLSPermissionConstant;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.tlx.filter.MutableNode;

/**
 * The Document Filtering Strategy for the Documents collection.
 * <p/>
 * This class extends the {@link com.drabenix.server.query.filter.CollectionFilterSelector} to allow
 * a specific filtering strategy for the documents.
 */
public class DocumentFilterSelector extends CollectionFilterSelector {
  public DocumentFilterSelector(final QueryRuntime aQueryRuntime) throws TLException {
    super(aQueryRuntime);
  }

  /**
   * Every field node is kept unchanged. Access for documents is decided per collection instead.
   */
  @Override
  public boolean filter(final QName name, final MutableNode node) throws TLException {
    return true;
  }

  /**
   * A collection is readable only if its descriptor grants DOCUMENT_READ_PERMISSION. Any failure,
   * such as an unparsable URI or a missing descriptor, denies access.
   */
  @Override
  public boolean filterAll(final CharArrayReference absUri) throws TLException {
    try {
      // what type of collection is requested
      InternalEntryId collectionEntryId = new InternalEntryId(absUri.toString());
      return TLSPermission.hasPermission(
          getCollectionDescriptor(m_queryRuntime, collectionEntryId.getCollectionId()).getPermissions(),
          TLSPermissionConstant.DOCUMENT_READ_PERMISSION);
    } catch (final Exception e) {
      return false;
    }
  }

  /**
   * There is no further security checking for documents collection.
   *
   * @param absUri_ignored The absolute uri reference
   * @return true since there is no further security checking
   */
  public boolean filterNext(final CharArrayReference absUri_ignored) {
    return true;
  }
}
