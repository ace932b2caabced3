package com.drabenix.server.dsa.tlx.fieldtypes.fieldheaders.headerhandlers;

import com.drabenix.server.dsa.tlx.NativeFieldInputStream;
import com.drabenix.server.dsa.tlx.NativeOutputStreamWriter;
import com.drabenix.server.dsa.tlx.fieldtypes.fieldheaders.Header;
import com.drabenix.xml.types.XSByte;

import java.io.IOException;

public class ByteHeader extends StringHeaderHandler
{
  /**
   * Starts with a default value, so write works even if setLexicalFormAsCanonicalForm was never
   * called.
   */
  private XSByte m_xsByte = new XSByte();

  //~ Constants (FINAL STATIC FIELDS) ------------------------------------------------------------------------------------------------------------------------------
  private static final int CANONICAL_HEADER_SIZE = 2;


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
    // If the common part is n bytes, the total is n + 2, the 2 that FieldHeaderFactory lists for
    // codes 13 and 51.
    return super.getHeaderSizeInBytes() + CANONICAL_HEADER_SIZE;
  }


  /**
   * Read this header from the NativeFieldInputStream
   */
  public Header read(NativeFieldInputStream nativeFieldInputStream) throws IOException
  {
    super.read(nativeFieldInputStream);

    // The canonical bytes are skipped, not decoded, so m_xsByte is unchanged by a read.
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

    m_xsByte = new XSByte(data, offset, length);
  }


  /** Write header. */
  public void write(NativeOutputStreamWriter writer) throws IOException
  {
    super.write(writer);

    writer.write(m_xsByte.toNativeBytes());
  }
}
