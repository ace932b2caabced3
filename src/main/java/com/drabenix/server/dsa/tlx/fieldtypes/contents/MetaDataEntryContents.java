/*
 * Carries one metadata entry as four int fields that are read and written through plain accessors;
 * the extra flag can be read raw or translated to a quote character.
 */
package com.drabenix.server.dsa.tlx.fieldtypes.contents;

public class MetaDataEntryContents
{
  public static final int DOUBLE_QUOTE = 0;
  public static final int SINGLE_QUOTE = 1;

  private int m_fieldNumber;
  private int m_offset;
  private int m_prefixLookup;
  private int m_extraFlag;


  public int getFieldNumber()
  {
    return m_fieldNumber;
  }


  public int getOffset()
  {
    return m_offset;
  }


  public int getPrefixLookup()
  {
    return m_prefixLookup;
  }


  /**
   * Flag 0 gives a double quote and flag 1 gives a single quote. Any other value fails the
   * assertion when assertions are enabled and otherwise also yields a double quote. A new entry,
   * whose flag still holds 0, gives a double quote too.
   */
  public char getExtraFlagAsQuoteChar()
  {
    if (m_extraFlag == DOUBLE_QUOTE)
      return '"';
    else if (m_extraFlag == SINGLE_QUOTE)
      return '\'';
    
    // blow up
    assert false : "Unknown quote type: " + m_extraFlag;
    return '"';
  }

  public int getRawExtraFlag()
  {
    return m_extraFlag;
  }


  public void setFieldNumber(int fieldNumber)
  {
    this.m_fieldNumber = fieldNumber;
  }


  public void setOffset(int offset)
  {
    this.m_offset = offset;
  }


  public void setPrefixLookup(int prefixLookup)
  {
    this.m_prefixLookup = prefixLookup;
  }


  public void setExtraFlag(int extraFlag)
  {
    this.m_extraFlag = extraFlag;
  }
}
