/*
 * Boolean header handler: the string header plus a 2-byte canonical part. read skips that part
 * undecoded after the base part, and write emits the stored XSBoolean's native bytes after the
 * base header.
 */
package com.drabenix.server.dsa.tlx.fieldtypes.fieldheaders.headerhandlers;

import com.drabenix.server.dsa.tlx.NativeFieldInputStream;
import com.drabenix.server.dsa.tlx.NativeOutputStreamWriter;
import com.drabenix.server.dsa.tlx.fieldtypes.fieldheaders.Header;
import com.drabenix.xml.types.XSBoolean;

import java.io.IOException;

public class BooleanHeader extends StringHeaderHandler
{
  /**
   * Starts as a default XSBoolean, so write has a value to emit even if no lexical form was ever
   * parsed; read never changes it.
   */
  private XSBoolean m_xsBoolean = new XSBoolean();
  
  private static final int CANONICAL_HEADER_SIZE = 2;


  public boolean hasCanonicalForm()
  {
    return true;
  }


  /** Get the full header size. */
  public int getHeaderSizeInBytes()
  {
    return super.getHeaderSizeInBytes() + CANONICAL_HEADER_SIZE;
  }


  public Header read(NativeFieldInputStream nativeFieldInputStream) throws IOException
  {
    super.read(nativeFieldInputStream);
    
    nativeFieldInputStream.skip(CANONICAL_HEADER_SIZE);

    return this;
  }


  public void setLexicalFormAsCanonicalForm(char[] data, int offset, int length, boolean isAttribute)
  {
    // Callers must pass isAttribute as true, but this is checked only when assertions are enabled.
    assert isAttribute;
    
    m_xsBoolean = new XSBoolean(data, offset, length);
  }


  public void write(NativeOutputStreamWriter writer) throws IOException
  {
    super.write(writer);

    writer.write(m_xsBoolean.toNativeBytes());
  }
}
