package com.drabenix.server.dsa.tlx.fieldtypes.fieldheaders.headerhandlers;

import com.drabenix.server.datatypes.ShortExtension;
import com.drabenix.server.dsa.tlx.NativeFieldInputStream;
import com.drabenix.server.dsa.tlx.NativeOutputStreamWriter;
import com.drabenix.server.dsa.tlx.fieldtypes.fieldheaders.Header;
import com.drabenix.xml.types.XSDate;

import java.io.IOException;
import java.text.ParseException;

public class DateHeader extends StringHeaderHandler
{
  /**
   * Starts null and read does not set it. Write throws NullPointerException unless
   * setLexicalFormAsCanonicalForm ran first.
   */
  private XSDate m_xsdate = null;
  
  //~ Constants (FINAL STATIC FIELDS) ------------------------------------------------------------------------------------------------------------------------------
  private static final int CANONICAL_HEADER_SIZE = 4 + ShortExtension.LENGTH_IN_BYTES;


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
   *  This method reads the rest of the header (not already read in StringHeaderHandler)
   *  from the NativeFieldInputStream that is passed to it.  It returns itself as
   *  a Header.
   *  
   *  @param nativeFieldInputStream -- the stream of data
   *  @return Header this
   */
  public Header read(NativeFieldInputStream nativeFieldInputStream) throws IOException
  {
    super.read(nativeFieldInputStream);
    
    // Skips the canonical block without decoding it, so m_xsdate is unchanged by a read.
    nativeFieldInputStream.skip(CANONICAL_HEADER_SIZE);

    return this;
  }


  /**
   *  Accepts character array corresponding to a character data type
   *  and converts it to its corresponding character array having
   *  canonical form.
   *  
   *  @param data the data in the character array that is the lexical form of the data
   *  @param offset is the starting position in the array
   *  @param length is the length to read from the array, starting from offset 
   *  @param isAttribute tells whether the header is for an Element or an Attribute
   */
  public void setLexicalFormAsCanonicalForm(char[] data, int offset, int length, boolean isAttribute) throws ParseException
  {
    assert isAttribute;

    // A parse failure propagates as ParseException and leaves the previous value in place.
    m_xsdate = new XSDate(data, offset, length);
  }


  /**
   * Write header.
   */
  public void write(NativeOutputStreamWriter writer) throws IOException
  {
    super.write(writer);

    writer.write(m_xsdate.toNativeBytes());
  }
}
