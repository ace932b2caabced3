package com.drabenix.server.dsa.tlx.fieldtypes.fieldheaders;

import com.drabenix.server.dsa.tlx.NativeFieldInputStream;
import com.drabenix.server.dsa.tlx.NativeOutputStreamWriter;

import java.io.IOException;
import java.text.ParseException;

/**
 * A field header with common identifying values. Typed handlers add a fixed-size canonical block
 * after the common part.
 */
public interface Header
{

  /**
   * Converts the lexical form held in the given characters to the header's canonical form.
   *
   * @param characterArray the characters holding the lexical form
   * @param offset         the starting position in the array
   * @param length         the number of characters to use
   */
  public void setLexicalFormAsCanonicalForm(char[] characterArray, int offset, int length, boolean isAttribute) throws ParseException;

  /**
   * True when the header carries a canonical block beyond the common part.
   */
  public boolean hasCanonicalForm();

  /**
   * Read the canonical form of the header into an appropriate java type.
   *
   * @param nativeFieldInputStream stream to read header data from
   * @return an updated version of the Header
   */
  public Header read(NativeFieldInputStream nativeFieldInputStream) throws IOException;


  /**
   * Must write the same layout and length that read consumes.
   */
  public void write(NativeOutputStreamWriter writer) throws IOException;


  // TODO Should we move the following to an abstract class
  public int getFieldLength();


  /**
   * Total size, including any canonical block.
   */
  public int getHeaderSizeInBytes();


  public int getInstanceNumber();


  public int getNodeType();


  public int getDataType();


  public void setFieldLength(int fieldLength);


  public void setInstanceNumber(int instanceNumber);


  public void setNodeType(int nodeType);


  public void setDataType(int dataType);
}
