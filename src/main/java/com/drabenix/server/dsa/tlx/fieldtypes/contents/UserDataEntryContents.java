/*
 * Pairs an entry header with the entry's content, held as either a character Reader or a binary
 * InputStream. Each content setter nulls the other field, so setting one kind of content replaces
 * any earlier content of the other kind.
 */
package com.drabenix.server.dsa.tlx.fieldtypes.contents;

import com.drabenix.server.dsa.tlx.fieldtypes.fieldheaders.Header;

import java.io.InputStream;
import java.io.Reader;

public class UserDataEntryContents
{
  private Header m_entryHeader;


  private Reader      m_characterContent;
  private InputStream m_binaryContent;


  public Header getEntryHeader()
  {
    return m_entryHeader;
  }


  /**
   * Returns false when no content has been set at all, the same answer as for character content.
   */
  public boolean contentIsBinary()
  {
    return m_binaryContent != null;
  }


  public Reader getCharacterContent()
  {
    return m_characterContent;
  }


  public InputStream getBinaryContent()
  {
    return m_binaryContent;
  }


  public void setEntryHeader(Header entryHeader)
  {
    this.m_entryHeader = entryHeader;
  }


  public void setCharacterContent(Reader characterContent)
  {
    this.m_characterContent = characterContent;

    this.m_binaryContent = null;
  }


  public void setBinaryContent(InputStream inputStream)
  {
    this.m_binaryContent = inputStream;

    this.m_characterContent = null;
  }
}
