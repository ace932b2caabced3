/*
 * Describes a full-text index in a redo log entry: a collection URI, a language, a stemming flag,
 * a minimum word length and a pattern, all stored after the base header. String setters encode
 * values to bytes and add their sizes to m_headerLength and m_additionalLength. getContextToWrite
 * writes the fields from the end of the base header in a fixed order, and setContextFromRead reads
 * them back in that same order, each reader returning the index after its field.
 */
package com.drabenix.server.replication.redo.header;

import com.drabenix.server.datatypes.ByteExtension;
import com.drabenix.util.jni.NativeInteger;
import com.drabenix.util.jni.NativeShort;

public class FullTextIndexRedoHeader
  extends AbstractRedoLogEntryHeader
{
  private byte[] m_collectionUri;
  private byte[] m_language;
  private byte m_withStemming;
  private int m_minWordLength;
  private transient int m_additionalLength;
  private byte[] m_pattern;
  /**
   * Fixed bytes: short length prefixes for the collection URI and language, one byte for the
   * stemming flag, a 4-byte minimum word length, and a short length prefix for the pattern.
   */
  static final short META_LENGTH = (short)(NativeShort.LENGTH_IN_BYTES + NativeShort.LENGTH_IN_BYTES + ByteExtension.LENGTH_IN_BYTES + 4 + NativeShort.LENGTH_IN_BYTES);
  
  public FullTextIndexRedoHeader() {}
  
  public FullTextIndexRedoHeader(byte type, byte subType)
  {
    super(type, subType);
    
    m_collectionUri = null;
    m_language = null;
    m_withStemming = 0;
    m_minWordLength = 0;
    m_additionalLength = META_LENGTH;
    // Reserving META_LENGTH keeps m_headerLength - m_additionalLength equal to the end of the base
    // header.
    m_headerLength += m_additionalLength;
    m_pattern = null;
  }
  
  public byte[] getContextToWrite()
  {
    byte[] ba = super.getContextToWrite();
    
    // Example: a base header of H bytes and a collection URI of u bytes give m_headerLength = H +
    // META_LENGTH + u and m_additionalLength = META_LENGTH + u, so writing starts at H.
    int endOfOldHeader = m_headerLength - m_additionalLength;
    
    int copyLength = 
      writeLengthAndDataShort(m_collectionUri, ba, endOfOldHeader);
    copyLength += 
      writeLengthAndDataShort(m_language, ba, endOfOldHeader + copyLength);
    
    copyLength += writeByte(m_withStemming, ba, endOfOldHeader + copyLength);
    
    copyLength += 
      writeIntValue(m_minWordLength, ba, endOfOldHeader + copyLength);
    
    copyLength += 
      writeLengthAndDataShort(m_pattern, ba, endOfOldHeader + copyLength);
    
    return ba;
  }
  
  /**
   * The order of calls must match getContextToWrite. A field whose start index is at or past
   * ba.length keeps its current value, and the index passes through unchanged.
   */
  public int setContextFromRead(byte[] ba, int nextIndex, int validContextLength)
  {
    int currentIndex = super.setContextFromRead(ba, nextIndex, validContextLength);
    
    currentIndex = setCollectionUri(ba, currentIndex);
    
    currentIndex = setLanguage(ba, currentIndex);
    
    currentIndex = setWithStemming(ba, currentIndex);
    
    currentIndex = setMinWordLength(ba, currentIndex);
    
    currentIndex = setPattern(ba, currentIndex);
    
    return currentIndex;
  }
  
  /**
   * Null or empty values are ignored. An accepted value adds its encoded length to both totals on
   * every call.
   */
  public void setLanguage(String language)
  {
    if ((language != null) && (language.length() > 0))
    {
      m_language = toByteArray(language);
      m_headerLength += m_language.length;
      m_additionalLength += m_language.length;
    }
  }
  
  public String getCollectionUri()
  {
    String collectionUri = null;
    if (m_collectionUri != null) {
      collectionUri = toString(m_collectionUri);
    }
    return collectionUri;
  }
  
  public void setCollectionUri(String collectionUri)
  {
    if ((collectionUri != null) && (collectionUri.length() > 0))
    {
      m_collectionUri = toByteArray(collectionUri);
      m_headerLength += m_collectionUri.length;
      m_additionalLength += m_collectionUri.length;
    }
  }
  
  /**
   * Reads a short length prefix, then that many bytes, and returns the index just past them.
   */
  public int setCollectionUri(byte[] ba, int index)
  {
    int currentIndex = index;
    if (index < ba.length)
    {
      int uriLength = getShortValueOfCanonicalForm(ba, currentIndex);
      currentIndex += NativeShort.LENGTH_IN_BYTES;
      m_collectionUri = getBytes(ba, currentIndex, uriLength);
      currentIndex += uriLength;
    }
    return currentIndex;
  }
  
  /**
   * Stored as byte 1 or 0; isWithStemming treats only 1 as true.
   */
  public void setwithStemming(boolean withStemming)
  {
    if (withStemming) {
      m_withStemming = 1;
    } else {
      m_withStemming = 0;
    }
  }
  
  public void setMinWordLength(int minWordLength)
  {
    m_minWordLength = minWordLength;
  }
  
  public void setPattern(String pattern)
  {
    if ((pattern != null) && (pattern.length() > 0))
    {
      m_pattern = toByteArray(pattern);
      m_headerLength += m_pattern.length;
      m_additionalLength += m_pattern.length;
    }
  }
  
  public String getPattern()
  {
    String pattern = null;
    if (m_pattern != null) {
      pattern = toString(m_pattern);
    }
    return pattern;
  }
  
  public String getLanguage()
  {
    String language = null;
    if (m_language != null) {
      language = toString(m_language);
    }
    return language;
  }
  
  public boolean isWithStemming()
  {
    return m_withStemming == 1;
  }
  
  public int getMinWordLength()
  {
    return m_minWordLength;
  }
  
  private int setMinWordLength(byte[] ba, int index)
  {
    int currentIndex = index;
    if (index < ba.length)
    {
      byte[] temp = getBytes(ba, currentIndex, 4);
      m_minWordLength = NativeInteger.byteToInt(temp);
      currentIndex += 4;
    }
    return currentIndex;
  }
  
  /**
   * The flag is one raw byte with no length prefix.
   */
  private int setWithStemming(byte[] ba, int index)
  {
    int currentIndex = index;
    if (index < ba.length)
    {
      m_withStemming = ba[currentIndex];
      currentIndex++;
    }
    return currentIndex;
  }
  
  private int setLanguage(byte[] ba, int index)
  {
    int currentIndex = index;
    if (index < ba.length)
    {
      int languageLength = getShortValueOfCanonicalForm(ba, currentIndex);
      currentIndex += NativeShort.LENGTH_IN_BYTES;
      m_language = getBytes(ba, currentIndex, languageLength);
      currentIndex += languageLength;
    }
    return currentIndex;
  }
  
  private int setPattern(byte[] ba, int index)
  {
    int currentIndex = index;
    if (index < ba.length)
    {
      int languageLength = getShortValueOfCanonicalForm(ba, currentIndex);
      currentIndex += NativeShort.LENGTH_IN_BYTES;
      m_pattern = getBytes(ba, currentIndex, languageLength);
      currentIndex += languageLength;
    }
    return currentIndex;
  }
}
