package com.drabenix.server.query.filter;

import com.drabenix.error.TLException;
import com.drabenix.server.Server;
import com.drabenix.server.names.CollectionId;
import com.drabenix.server.names.CollectionName;
import com.drabenix.server.names.DocumentId;
import com.drabenix.server.pathalias.PathAliasInstanceFactory;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;

/**
 * The Document Filtering Strategy for the PathAlias collection
 */
public class PathAliasFilterSelector extends AbstractFilterSelector {

  /**
   * @throws TLException
   */
  public PathAliasFilterSelector() throws TLException {
  }

  /**
   * There is no meta node to resolve, because no field is rewritten.
   */
  protected void init() throws TLException {
  }

  /**
   * Only administrators see path alias documents, whatever the URI.
   */
  public boolean filterNext(final CharArrayReference absUri_ignored) {
    return (Server.getInstance().getSecurity().userIsAdministrator());
  }

  public CharArrayReference filterDocumentURI(final CharArrayReference uriPath) throws TLException {
    if (isMixedFormOfEntryIdGiven(uriPath)) {
      return convertToExternalEntryIdForm(uriPath);
    }
    return uriPath;
  }

  /**
   * @param uriPath the uri path
   * @return a complete external Entry Id form as "tig:///admin/path-alias/path-alias-name"
   * @throws TLException
   */
  private CharArrayReference convertToExternalEntryIdForm(CharArrayReference uriPath) throws TLException {
    final UnsyncStringBuffer buffer = new UnsyncStringBuffer();
    buffer.append("tig:///");
    buffer.append("admin");
    buffer.append('/').append(CollectionName.PATHALIAS_COLLECTION.getName());
    buffer.append('/').append(getPathAliasName(uriPath.toString()));
    return buffer;
  }

  /**
   * @param uriPath the uri path
   * @return the path alias name
   * @throws TLException
   */
  private String getPathAliasName(String uriPath) throws TLException {
    // The text after the last '/' is taken as a document id within the path alias collection.
    final String id = uriPath.substring(uriPath.lastIndexOf('/') + 1);
    return PathAliasInstanceFactory.getInstance().getPathAlias(new DocumentId(CollectionId.PATHALIAS_COLLECTION, id)).getName();
  }
}
