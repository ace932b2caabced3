/*
 * Double header handler: the string header plus an 8-byte canonical part. read skips that part
 * undecoded, and write emits the stored XSDouble's native bytes after the base header.
 */
package com.drabenix.server.dsa.tlx.fieldtypes.fieldheaders.headerhandlers;

import com.drabenix.server.dsa.tlx.NativeFieldInputStream;
import com.drabenix.server.dsa.tlx.NativeOutputStreamWriter;
import com.drabenix.server.dsa.tlx.fieldtypes.fieldheaders.Header;
import com.drabenix.xml.types.XSDouble;

import java.io.IOException;

public class DoubleHeader extends StringHeaderHandler
{
  private XSDouble m_xsdouble = new XSDouble();
  
  private static final int CANONICAL_HEADER_SIZE = 8;
  
  public boolean hasCanonicalForm()
  {
    return true;
  }


  public int getHeaderSizeInBytes()
  {
    return super.getHeaderSizeInBytes() + CANONICAL_HEADER_SIZE;
  }


  public Header read(NativeFieldInputStream nativeFieldInputStream) throws IOException
  {
    super.read(nativeFieldInputStream);
    
    // Skipping leaves the stream positioned after this header, while m_xsdouble keeps whatever
    // value it held before the read.
    nativeFieldInputStream.skip(CANONICAL_HEADER_SIZE);

    return this;
  }


  /**
   * Unlike BooleanHeader, this method does not assert isAttribute, so element and attribute values
   * are parsed alike.
   */
  public void setLexicalFormAsCanonicalForm(char[] data, int offset, int length, boolean isAttribute)
  {
    m_xsdouble = new XSDouble(data, offset, length);
  }


  public void write(NativeOutputStreamWriter writer) throws IOException
  {
    super.write(writer);

    writer.write(m_xsdouble.toNativeBytes());
  }
}
