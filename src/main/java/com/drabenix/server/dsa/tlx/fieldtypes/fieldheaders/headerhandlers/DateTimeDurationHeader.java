package com.drabenix.server.dsa.tlx.fieldtypes.fieldheaders.headerhandlers;

import com.drabenix.server.datatypes.Duration;
import com.drabenix.server.dsa.tlx.NativeFieldInputStream;
import com.drabenix.server.dsa.tlx.NativeOutputStreamWriter;
import com.drabenix.server.dsa.tlx.fieldtypes.fieldheaders.Header;
import com.drabenix.xml.types.XSDayTimeDuration;

import java.io.IOException;

public class DateTimeDurationHeader extends StringHeaderHandler
{
  /**
   * Starts null and read does not set it. Write needs setLexicalFormAsCanonicalForm to have run
   * first.
   */
  private XSDayTimeDuration m_duration = null;

  //  NOTE: Rethink this to not couple the headers and the contents into the same classes.
  //        Probably put the canonical content data into a new class.
  //        Make sure headers can be generated with empty contents as well.
  private static final int CANONICAL_HEADER_SIZE = Duration.LENGTH_DATE_TIME_DURATION_CANONICAL_FORM;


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
    // The canonical block is skipped, not decoded.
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

    m_duration = new XSDayTimeDuration(data, offset, length);
  }


  /** Write header. */
  public void write(NativeOutputStreamWriter writer) throws IOException
  {
    super.write(writer);

    writer.write(m_duration.toNativeBytes());
  }
}
