package com.drabenix.server.dsa.tlx.fieldtypes.fieldheaders.headerhandlers;

import com.drabenix.server.datatypes.Duration;
import com.drabenix.server.datatypes.LongExtension;
import com.drabenix.server.dsa.tlx.NativeFieldInputStream;
import com.drabenix.server.dsa.tlx.NativeOutputStreamWriter;
import com.drabenix.server.dsa.tlx.fieldtypes.fieldheaders.Header;

import java.io.IOException;

/**
 * FieldHeaderFactory returns this handler for no data type code. Its block size comes from
 * Duration.LENGTH_IN_BYTES.
 */
public class DurationHeader extends StringHeaderHandler
{
  /**
   * Starts null and read does not set it. Write needs setLexicalFormAsCanonicalForm to have run
   * first.
   */
  private Duration m_duration = null;

  //  NOTE: Rethink this to not couple the headers and the contents into the same classes.
  //        Probably put the canonical content data into a new class.
  //        Make sure headers can be generated with empty contents as well.
  private static final int CANONICAL_HEADER_SIZE = Duration.LENGTH_IN_BYTES;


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
    assert isAttribute;

    m_duration = new Duration(data, offset, length);
  }


  /** Write header. */
  public void write(NativeOutputStreamWriter writer) throws IOException
  {
    super.write(writer);

    // Writes the duration as a seconds count through LongExtension. Read skips
    // CANONICAL_HEADER_SIZE bytes, so the written length must match it.
    writer.write(LongExtension.longToByte(m_duration.getNumberOfSeconds()));
  }
}
