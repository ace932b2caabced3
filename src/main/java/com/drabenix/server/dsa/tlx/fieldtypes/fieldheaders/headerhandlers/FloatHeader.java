package com.drabenix.server.dsa.tlx.fieldtypes.fieldheaders.headerhandlers;

import com.drabenix.server.dsa.tlx.NativeFieldInputStream;
import com.drabenix.server.dsa.tlx.NativeOutputStreamWriter;
import com.drabenix.server.dsa.tlx.fieldtypes.fieldheaders.Header;
import com.drabenix.xml.types.XSFloat;

import java.io.IOException;

public class FloatHeader extends StringHeaderHandler
{
  private XSFloat m_xsFloat = new XSFloat();
  
  /**
   * Must equal the 4 bytes FieldHeaderFactory lists for code 22.
   */
  private static final int CANONICAL_HEADER_SIZE = 4;

  /**
   * Indiciates that the header has a canonical form
   */
  public boolean hasCanonicalForm()
  {
    return true;
  }


  /**
   * Get the full header size.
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

    // The canonical bytes are skipped, not decoded, so m_xsFloat is unchanged by a read.
    nativeFieldInputStream.skip(CANONICAL_HEADER_SIZE);

    return this;
  }


  /**
   * Accepts character array corresponding to a character data type
   * and converts it to its corresponding character array having
   * canonical form
   */
  public void setLexicalFormAsCanonicalForm(char[] data, int offset, int length, boolean isAttribute)
  {
    // Only attribute values are expected, and this is checked only when assertions are enabled.
    assert isAttribute;

    m_xsFloat = new XSFloat(data, offset, length);
  }


  /** Write header. */
  public void write(NativeOutputStreamWriter writer) throws IOException
  {
    super.write(writer);

    writer.write(m_xsFloat.toNativeBytes());
  }
}
