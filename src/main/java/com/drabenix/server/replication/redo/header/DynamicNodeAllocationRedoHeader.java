/*
 * Records one node allocation in a redo log entry: the node's qualified name, a node type string,
 * a basic type code, a parent node number, a depth and an optional content type, all appended
 * after the base header's bytes. The name is kept as the bytes of its Clark form and turned back
 * into a QName through a per-instance QNameTable. Content type bytes are decoded the same way into
 * a CharString. Setters grow m_headerLength and m_additionalLength by each value's byte length.
 * getContextToWrite lays the fields out from the end of the base header, and setContextFromRead
 * reads them back in that same order.
 */
package com.drabenix.server.replication.redo.header;

import com.drabenix.error.TLException;
import com.drabenix.server.dsa.tlx.TLXConstants;
import com.drabenix.server.replication.redo.RedoConstants;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.jni.NativeInteger;
import com.drabenix.util.jni.NativeShort;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;

import java.io.UnsupportedEncodingException;

public class DynamicNodeAllocationRedoHeader
  extends AbstractRedoLogEntryHeader
{
  /**
   * Fixed part of this header: a 4-byte length for the name, a short length for the node type,
   * three 4-byte ints (basic type, parent node number, depth), and a short length for the content
   * type.
   */
  static final short META_LENGTH = (short)(4 + NativeShort.LENGTH_IN_BYTES + 4 + 4 + 4 + NativeShort.LENGTH_IN_BYTES);
  private byte[] m_name;
  private byte[] m_nodeType;
  private int m_basicType;
  private byte[] m_contentType;
  private int m_parentNodeNumber;
  private int m_depth;
  /**
   * getName uses this table to turn the decoded Clark-form string into a QName; each header
   * instance has its own table.
   */
  private QNameTable m_nameTable = new QNameTable();
  private transient int m_additionalLength;
  
  public DynamicNodeAllocationRedoHeader()
  {
    // Both type and subType are always RedoConstants.DYNAMIC_NODE_ALLOCATION, since this is the
    // only constructor.
    super(RedoConstants.DYNAMIC_NODE_ALLOCATION, RedoConstants.DYNAMIC_NODE_ALLOCATION);
    m_name = null;
    m_nodeType = null;
    m_contentType = null;
    // The three int fields start at -1 and keep that value if they are never set or if a record
    // ends before them.
    m_basicType = -1;
    m_parentNodeNumber = -1;
    m_depth = -1;
    m_additionalLength = META_LENGTH;
    // Reserving META_LENGTH lets the writer find the end of the base header as m_headerLength -
    // m_additionalLength.
    m_headerLength += m_additionalLength;
  }
  
  public QName getName()
    throws TLException
  {
    try
    {
      // Decodes the stored bytes with TLXConstants.UTF16_OS_BASE_ENCODING and looks the result up
      // in m_nameTable; an unsupported encoding is rethrown as TLException.
      return m_nameTable.get(new CharString(new String(m_name, TLXConstants.UTF16_OS_BASE_ENCODING)));
    }
    catch (UnsupportedEncodingException e)
    {
      throw new TLException(e);
    }
  }
  
  public String getNodeType()
  {
    return toString(m_nodeType);
  }
  
  public int getBasicType()
  {
    return m_basicType;
  }
  
  public int getParentNodeNumber()
  {
    return m_parentNodeNumber;
  }
  
  public int getDepth()
  {
    return m_depth;
  }
  
  public CharArrayReference getContentType()
    throws TLException
  {
    CharArrayReference contentType = null;
    try
    {
      // Returns null both when no content type is held and when the stored bytes are empty.
      if ((m_contentType != null) && (m_contentType.length > 0)) {
        contentType = new CharString(new String(m_contentType, TLXConstants.UTF16_OS_BASE_ENCODING));
      }
      return contentType;
    }
    catch (UnsupportedEncodingException e)
    {
      throw new TLException(e);
    }
  }
  
  public void setName(QName name)
    throws TLException
  {
    // A null name is ignored. Otherwise only the used chars of the Clark form, from 0 to
    // getLength, are encoded, and their byte count is added to both totals.
    if (name != null)
    {
      CharArrayReference car = name.getClarkForm();
      m_name = toByteArray(car.getArray(), 0, car.getLength());
      m_headerLength += m_name.length;
      m_additionalLength += m_name.length;
    }
  }
  
  public void setNodeType(String nodeType)
  {
    // Only null is rejected, so an empty string is stored and adds zero bytes; setContentType, by
    // contrast, also skips empty values.
    if (nodeType != null)
    {
      m_nodeType = toByteArray(nodeType);
      m_headerLength += m_nodeType.length;
      m_additionalLength += m_nodeType.length;
    }
  }
  
  public void setBasicType(int basicType)
  {
    m_basicType = basicType;
  }
  
  public void setParentNodeNumber(int parentNodeNumber)
  {
    m_parentNodeNumber = parentNodeNumber;
  }
  
  public void setDepth(int depth)
  {
    m_depth = depth;
  }
  
  public void setContentType(CharArrayReference contentType)
    throws TLException
  {
    if ((contentType != null) && (contentType.length() > 0))
    {
      m_contentType = toByteArray(contentType.getArray(), 0, contentType.getLength());
      m_headerLength += m_contentType.length;
      m_additionalLength += m_contentType.length;
    }
  }
  
  /**
   * Reads fields in the order getContextToWrite writes them, with the parent node number before
   * the depth. Swapping any two calls would misplace every later field.
   */
  public int setContextFromRead(byte[] ba, int nextIndex, int validContextLength)
  {
    int currentIndex = super.setContextFromRead(ba, nextIndex, validContextLength);
    
    currentIndex = setName(ba, currentIndex);
    
    currentIndex = setNodeType(ba, currentIndex);
    
    currentIndex = setBasicType(ba, currentIndex);
    
    currentIndex = setParentNodeNumber(ba, currentIndex);
    
    currentIndex = setDepth(ba, currentIndex);
    
    currentIndex = setContentType(ba, currentIndex);
    
    return currentIndex;
  }
  
  /**
   * Returns index unchanged when it is at or past the end of ba, leaving m_name as it was.
   */
  private int setName(byte[] ba, int index)
  {
    int currentIndex = index;
    if (index < ba.length)
    {
      int valueLength = getIntValueOfCanonicalForm(ba, currentIndex);
      // the name's length field takes 4 bytes
      currentIndex += 4;
      m_name = getBytes(ba, currentIndex, valueLength);
      currentIndex += valueLength;
    }
    return currentIndex;
  }
  
  private int setNodeType(byte[] ba, int index)
  {
    int currentIndex = index;
    if (index < ba.length)
    {
      int valueLength = getShortValueOfCanonicalForm(ba, currentIndex);
      
      currentIndex += NativeShort.LENGTH_IN_BYTES;
      m_nodeType = getBytes(ba, currentIndex, valueLength);
      currentIndex += valueLength;
    }
    return currentIndex;
  }
  
  private int setBasicType(byte[] ba, int index)
  {
    int currentIndex = index;
    if (index < ba.length)
    {
      byte[] temp = getBytes(ba, currentIndex, 4);
      m_basicType = NativeInteger.byteToInt(temp);
      currentIndex += 4;
    }
    return currentIndex;
  }
  
  private int setDepth(byte[] ba, int index)
  {
    int currentIndex = index;
    if (index < ba.length)
    {
      byte[] temp = getBytes(ba, currentIndex, 4);
      m_depth = NativeInteger.byteToInt(temp);
      currentIndex += 4;
    }
    return currentIndex;
  }
  
  private int setParentNodeNumber(byte[] ba, int index)
  {
    int currentIndex = index;
    if (index < ba.length)
    {
      byte[] temp = getBytes(ba, currentIndex, 4);
      m_parentNodeNumber = NativeInteger.byteToInt(temp);
      currentIndex += 4;
    }
    return currentIndex;
  }
  
  private int setContentType(byte[] ba, int index)
  {
    int currentIndex = index;
    if (index < ba.length)
    {
      int valueLength = getShortValueOfCanonicalForm(ba, currentIndex);
      
      currentIndex += NativeShort.LENGTH_IN_BYTES;
      m_contentType = getBytes(ba, currentIndex, valueLength);
      currentIndex += valueLength;
    }
    return currentIndex;
  }
  
  public byte[] getContextToWrite()
  {
    byte[] ba = super.getContextToWrite();
    
    int endOfOldHeader = m_headerLength - m_additionalLength;
    // The name is written with writeLengthAndData and its wider length prefix, while the later
    // strings use writeLengthAndDataShort. This must match setName(byte[], int) and the 4 bytes
    // counted in META_LENGTH.
    int copyLength = writeLengthAndData(m_name, ba, endOfOldHeader);
    
    copyLength += 
      writeLengthAndDataShort(m_nodeType, ba, endOfOldHeader + copyLength);
    
    copyLength += writeIntValue(m_basicType, ba, endOfOldHeader + copyLength);
    
    copyLength += 
      writeIntValue(m_parentNodeNumber, ba, endOfOldHeader + copyLength);
    
    copyLength += writeIntValue(m_depth, ba, endOfOldHeader + copyLength);
    
    copyLength += 
      writeLengthAndDataShort(m_contentType, ba, endOfOldHeader + copyLength);
    
    return ba;
  }
}
