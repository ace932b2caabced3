package com.drabenix.server.datasources.tlx;

import com.drabenix.error.TLException;
import com.drabenix.error.server.EntryIdException;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;

/**
 * Logically a collection is a list of XQuery DocumentURIs : TLX documentIds.
 * The data source is responsible for adding the documentId's to/from the collection label.
 *
 * This is the debug variation that contains an optional timestamp as part of its internal URI.
 *
 */
public class TLXDebugDocumentURI extends TLXDocumentURI
{
  public TLXDebugDocumentURI(final InternalEntryId entryId, final boolean isEncryptionDisabled)
      throws EntryIdException
  {
    super(entryId, isEncryptionDisabled);
  }

  protected TLXDebugDocumentURI(CharArrayReference internalURI, CharArrayReference externalURI)
  {
    super(internalURI, externalURI);
  }

  /**
   * Appends '/' plus the given internal URI to both stored URIs. For example, internal "d" and
   * external "e" with argument "t" become "d/t" and "e/t". Repeated calls keep adding suffixes.
   */
  public void resetURI(CharArrayReference internalURI, CharArrayReference externalURI)
      throws TLException
  {
    assert internalURI != null : "Cannot be null, according to the caller";

    // the same suffix is appended to both the internal and the external URI
    UnsyncStringBuffer buffer = new UnsyncStringBuffer(m_internalURI.toString());
    buffer.append('/').append(internalURI);
    m_internalURI = buffer;
    buffer = new UnsyncStringBuffer(m_externalURI.toString());
    m_externalURI = buffer.append('/').append(internalURI);
  }

  /**
   * Returns an equivalent XDMDocumentURI  @see XDMDocumentURI#equals(Object)
   */
  public Object clone()
  {
    // Built from the current URI references through the protected constructor, so any suffixes
    // already added are kept.
    return new TLXDebugDocumentURI(m_internalURI, m_externalURI);
  }
}
