package com.drabenix.server.dsa.tlx.fieldtypes.fieldheaders.headerhandlers;

import com.drabenix.server.datatypes.ShortExtension;
import com.drabenix.server.dsa.tlx.NativeFieldInputStream;
import com.drabenix.server.dsa.tlx.NativeOutputStreamWriter;
import com.drabenix.server.dsa.tlx.fieldtypes.fieldheaders.Header;
import com.drabenix.xml.types.XSDateTime;

import java.io.IOException;
import java.text.ParseException;

/**
 * Specialized datetime header.
 */
public class DateTimeHeader extends StringHeaderHandler
{

  /**
   * Starts null and read does not set it. Write needs setLexicalFormAsCanonicalForm to have run
   * first.
   */
  private XSDateTime m_dateTime = null;

  /**
   * Must equal the 10 bytes FieldHeaderFactory lists for code 15.
   */
  private static final int CANONICAL_HEADER_SIZE = 8 + ShortExtension.LENGTH_IN_BYTES;


  /**
   *  Indiciates that the header has a canonical form
   */
  public boolean hasCanonicalForm()
  {
    return true;
  }


  /**
   *  Get the full header size.
   */
  public int getHeaderSizeInBytes()
  {
    return super.getHeaderSizeInBytes() + CANONICAL_HEADER_SIZE;
  }


  /**
   * Read this header from the NativeFieldInputStream
   */
  public Header read(NativeFieldInputStream nativeFieldInputStream) throws IOException
  {
    super.read(nativeFieldInputStream);

    nativeFieldInputStream.skip(CANONICAL_HEADER_SIZE);

    return this;
  }


  /**
   *  Accepts character array corresponding to a character data type
   *  and converts it to its corresponding character array having
   *  canonical form.
   */
  public void setLexicalFormAsCanonicalForm(char[] data, int offset, int length, boolean isAttribute) throws ParseException
  {
    // There is no isAttribute assertion here, so element values are accepted too. A parse failure
    // keeps the previous value.
    m_dateTime = new XSDateTime(data, offset, length);
  }


  /** Write header. */
  public void write(NativeOutputStreamWriter writer) throws IOException
  {
    super.write(writer);

    writer.write(m_dateTime.toNativeBytes());
  }
}
