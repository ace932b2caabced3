/*
 * Adds one optional target namespace string to a redo log entry header. The string is written
 * after the base header's bytes with a short length prefix and read back from the index where the
 * base class stops.
 */
package com.drabenix.server.replication.redo.header;

import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.jni.NativeShort;

public class GeoSpatialIndexHeader
  extends AbstractRedoLogEntryHeader
{
  /**
   * Only the short length prefix is fixed; setTargetNamespace adds the namespace bytes.
   */
  static final short META_LENGTH = (short)NativeShort.LENGTH_IN_BYTES;
  private byte[] m_targetNamespace = null;
  private transient int m_additionalLength;
  
  public GeoSpatialIndexHeader()
  {
    this((byte)-1, (byte)-1);
  }
  
  public GeoSpatialIndexHeader(byte type, byte subType)
  {
    super(type, subType);
    m_additionalLength = META_LENGTH;
    m_headerLength += m_additionalLength;
  }
  
  public String getTargetNamespace()
  {
    String targetNamespace = null;
    if (m_targetNamespace != null) {
      targetNamespace = toString(m_targetNamespace);
    }
    return targetNamespace;
  }
  
  public byte[] getContextToWrite()
  {
    byte[] ba = super.getContextToWrite();
    
    int endOfOldHeader = m_headerLength - m_additionalLength;
    
    // Writing starts at m_headerLength - m_additionalLength, the end of the base header. The
    // returned byte count is not kept, because no field follows.
    writeLengthAndDataShort(m_targetNamespace, ba, endOfOldHeader);
    
    return ba;
  }
  
  public int setContextFromRead(byte[] ba, int nextIndex, int validContextLength)
  {
    int currentIndex = super.setContextFromRead(ba, nextIndex, validContextLength);
    
    currentIndex = setTargetNamespace(ba, currentIndex);
    
    return currentIndex;
  }
  
  public String toString()
  {
    UnsyncStringBuffer s = new UnsyncStringBuffer(super.toString());
    // Prints null when no namespace is held.
    s.append("\ntarget_namespace = " + (m_targetNamespace != null ? toString(m_targetNamespace) : null));
    
    return s.toString();
  }
  
  public void setTargetNamespace(String targetNamespace)
  {
    // Null or empty namespaces are ignored. Otherwise the encoded length is added to both
    // m_headerLength and m_additionalLength.
    if ((targetNamespace != null) && (targetNamespace.length() > 0))
    {
      m_targetNamespace = toByteArray(targetNamespace);
      m_headerLength += m_targetNamespace.length;
      m_additionalLength += m_targetNamespace.length;
    }
  }
  
  private int setTargetNamespace(byte[] ba, int index)
  {
    int currentIndex = index;
    if (index < ba.length)
    {
      int valueLength = getShortValueOfCanonicalForm(ba, currentIndex);
      
      currentIndex += NativeShort.LENGTH_IN_BYTES;
      m_targetNamespace = getBytes(ba, currentIndex, valueLength);
      currentIndex += valueLength;
    }
    return currentIndex;
  }
}
