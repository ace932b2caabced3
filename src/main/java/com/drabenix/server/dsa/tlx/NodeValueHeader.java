package com.drabenix.server.dsa.tlx;

import com.drabenix.server.dsa.tlx.fieldtypes.fieldheaders.Header;

import java.io.IOException;

/**
 *  This class hides the details of entryHeader magic pass-throughs and
 *  hard coded field-locations
 */
public class NodeValueHeader
{
  /**
   * Reads the header of a node value entry from the backing stream at its current position.
   */
  private NativeFieldInputStream m_backingStream;

  private Header                 m_userEntryHeader;
  private boolean                m_isFirstRead;
  private int                    m_contentLength;
  private boolean                m_spansMultipleEntries;

  protected NodeValueHeader()
  {
    resetState();
  }

  protected void resetState()
  {
    m_isFirstRead           = true;
    m_spansMultipleEntries  = false;
    m_contentLength         = 0;
  }

  protected void initialize( NativeFieldInputStream backingStream, Header userEntryHeader )
  {
    m_userEntryHeader = userEntryHeader;
    m_backingStream   = backingStream;
  }

  /**
   * Allowed once after each resetState(), and again while the data spans entries; otherwise a call
   * throws IOException. A reported length of
   * 65535 marks data that spans entries, and the usable length then becomes 65532.
   */
  protected int retrieveAvailableBytesFromHeaderInfo() throws IOException
  {
    int headerSize=0;
    if ( userDataSpansAnotherEntry() == false )
    {
      throw new IOException( "Error, trying to point to the next Entry Content, when user data" +
                             "does not span to another entry" );
    }
    // Cleared before the header read, so a failed read still uses up the first-read call.
    m_isFirstRead     = false;
    Header userEntryHeader = m_userEntryHeader.read(m_backingStream);
    m_contentLength = userEntryHeader.getFieldLength();

    // If this is a long-entry case, we update the length to be the
    // remaining-entry length. At this point, we need to know that
    // we need to actually skip over the remaining-entry header and
    // not only skip the header after the multi-entry ones. So
    // m_backingStream.position() is *already* set -- so that when we
    // read in the read() op's, we get the actual data.
    if ( getContentLength() == getMultiEntryDataSize() )
    {
      m_spansMultipleEntries = true;
      m_contentLength        = getMaxEntryDataSize();
    }
    else
    {
      m_spansMultipleEntries = false;
    }

    return m_contentLength;
  }

  protected boolean userDataSpansAnotherEntry()
  {
    // True on the first read, or while the previous entry reported the multi-entry length.
    return (m_isFirstRead || m_spansMultipleEntries);
  }

  private int getMultiEntryDataSize() { return (TLXStorageConstants.MULTI_ENTRY_DATA); }
  private int getMaxEntryDataSize()   { return (TLXStorageConstants.MAX_CONTENT_DATA); }

  private int getContentLength() { return (m_contentLength); }

  protected void close() throws IOException
  {
    m_backingStream.close();
  }
}
