package com.drabenix.server.query.filter;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;

/**
 * A default Document Filtering Strategy.
 */
public class DefaultFilterSelector extends AbstractFilterSelector {

  /**
   * @throws TLException throws except when instantiating the object
   */
  protected DefaultFilterSelector() throws TLException {
  }

  /**
   * There is no meta node to resolve, because no field is rewritten.
   */
  @Override
  protected void init() throws TLException {
    // Nothing to do here
  }

  /**
   * From {@link com.drabenix.server.query.filter.AbstractFilterSelector#filterDocumentURI(com.drabenix.util.CharArrayReference)}.
   */
  public CharArrayReference filterDocumentURI(final CharArrayReference uriPath) throws TLException {
    // Every URI, mixed forms included, is returned unchanged.
    return uriPath;
  }

}
