/*
 * Holds a datasource's settings as an extension of a redo log entry header: adapter name, name,
 * description, configuration bytes, a logging switch, log level, log location, and the log size
 * and rollover limits, all placed after the base header's bytes. String setters encode values to
 * bytes and grow both m_headerLength and m_additionalLength by the encoded size, so the writer
 * knows where the base header ends and how large the whole header is. getContextToWrite appends
 * the fields in one fixed order, and setContextFromRead parses them back in that same order
 * through private readers that pass a shared index along.
 */
package com.drabenix.server.replication.redo.header;

import com.drabenix.server.datatypes.ByteExtension;
import com.drabenix.util.jni.NativeInteger;
import com.drabenix.util.jni.NativeShort;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class DatasourceRedoHeader
  extends AbstractRedoLogEntryHeader
{
  private byte[] m_adapterName = null;
  private byte[] m_name = null;
  private byte[] m_description = null;
  private byte[] m_configuration = null;
  private byte m_isLogEnable = 0;
  private byte[] m_logLevel = null;
  private byte[] m_logLocation = null;
  /**
   * Default value that stays in place when a record ends before this field, because the byte
   * reader only overwrites it when its index lies inside the buffer; the same holds for
   * m_logMaxRollover.
   */
  private int m_logMaxSize = 262144;
  private int m_logMaxRollover = 5;
  /**
   * Fixed bytes this header adds even when every variable field is empty: six short length
   * prefixes (adapter name, name, description, configuration, log level, log location), one byte
   * for the log switch, and two 4-byte ints for max size and rollover.
   */
  static final short META_LENGTH = (short)(NativeShort.LENGTH_IN_BYTES + NativeShort.LENGTH_IN_BYTES + NativeShort.LENGTH_IN_BYTES + NativeShort.LENGTH_IN_BYTES + ByteExtension.LENGTH_IN_BYTES + NativeShort.LENGTH_IN_BYTES + NativeShort.LENGTH_IN_BYTES + 4 + 4);
  /**
   * Size of this class's own part of the header: META_LENGTH plus the byte length of every
   * accepted value. It is transient, so Java serialization leaves it out.
   */
  private transient int m_additionalLength = META_LENGTH;
  
  public DatasourceRedoHeader()
  {
    this((byte)-1, (byte)-1);
  }
  
  public DatasourceRedoHeader(byte type, byte subType)
  {
    super(type, subType);
    // Reserving META_LENGTH on both totals keeps m_headerLength - m_additionalLength equal to the
    // end of the base header.
    m_headerLength += m_additionalLength;
  }
  
  public byte[] getContextToWrite()
  {
    byte[] ba = super.getContextToWrite();
    
    // Offset where this class's fields start. Example: with a base header of H bytes, setName adds
    // n bytes, so m_headerLength = H + META_LENGTH + n and m_additionalLength = META_LENGTH + n,
    // and the difference is still H.
    int endOfOldHeader = m_headerLength - m_additionalLength;
    
    // Each write returns the bytes it used, and the running copyLength puts the next field right
    // after it. This order must match setContextFromRead, or a reader would take one field's bytes
    // as another's.
    int copyLength = writeLengthAndDataShort(m_adapterName, ba, endOfOldHeader);
    
    copyLength += writeLengthAndDataShort(m_name, ba, endOfOldHeader + copyLength);
    
    copyLength += writeLengthAndDataShort(m_description, ba, endOfOldHeader + copyLength);
    
    copyLength += writeLengthAndDataShort(m_configuration, ba, endOfOldHeader + copyLength);
    
    copyLength += writeByte(m_isLogEnable, ba, endOfOldHeader + copyLength);
    
    copyLength += writeLengthAndDataShort(m_logLevel, ba, endOfOldHeader + copyLength);
    
    copyLength += writeLengthAndDataShort(m_logLocation, ba, endOfOldHeader + copyLength);
    
    copyLength += writeIntValue(m_logMaxSize, ba, endOfOldHeader + copyLength);
    
    copyLength += writeIntValue(m_logMaxRollover, ba, endOfOldHeader + copyLength);
    
    return ba;
  }
  
  public String getAdapterName()
  {
    String adapterName = null;
    if (m_adapterName != null) {
      adapterName = toString(m_adapterName);
    }
    return adapterName;
  }
  
  public String getName()
  {
    String name = null;
    if (m_name != null) {
      name = toString(m_name);
    }
    return name;
  }
  
  /**
   * Unlike the other string getters, this returns an empty string rather than null when no
   * description is held.
   */
  public String getDescription()
  {
    String desc = "";
    if (m_description != null) {
      desc = toString(m_description);
    }
    return desc;
  }
  
  /**
   * Wraps the stored array itself in a new stream on each call; returns null when no configuration
   * is held.
   */
  public InputStream getConfiguration()
  {
    ByteArrayInputStream config = null;
    if (m_configuration != null) {
      config = new ByteArrayInputStream(m_configuration);
    }
    return config;
  }
  
  public boolean isLogEnable()
  {
    // Only the byte value 1 counts as enabled; any other byte read from a record gives false.
    return m_isLogEnable == 1;
  }
  
  public String getLogLevel()
  {
    String level = null;
    if (m_logLevel != null) {
      level = toString(m_logLevel);
    }
    return level;
  }
  
  public String getLogLocation()
  {
    String location = null;
    if (m_logLocation != null) {
      location = toString(m_logLocation);
    }
    return location;
  }
  
  public int getLogMaxSize()
  {
    return m_logMaxSize;
  }
  
  public int getLogMaxRollover()
  {
    return m_logMaxRollover;
  }
  
  /**
   * The base class parses its part first, and this method continues from the index it returns.
   * Each reader returns the index just past its field, and the final index is handed back so a
   * caller can go on after this header.
   */
  public int setContextFromRead(byte[] ba, int nextIndex, int validContextLength)
  {
    int currentIndex = super.setContextFromRead(ba, nextIndex, validContextLength);
    
    currentIndex = setAdapterName(ba, currentIndex);
    
    currentIndex = setName(ba, currentIndex);
    
    currentIndex = setDescription(ba, currentIndex);
    
    currentIndex = setConfiguration(ba, currentIndex);
    
    currentIndex = setIsLogEnable(ba, currentIndex);
    
    currentIndex = setLogLevel(ba, currentIndex);
    
    currentIndex = setLogLocation(ba, currentIndex);
    
    currentIndex = setLogMaxSize(ba, currentIndex);
    
    currentIndex = setLogMaxRollover(ba, currentIndex);
    
    return currentIndex;
  }
  
  /**
   * Null or empty names are ignored and leave the field and both totals unchanged. Each accepted
   * call adds its encoded byte count to both totals.
   */
  public void setAdapterName(String aName)
  {
    if ((aName != null) && (aName.length() > 0))
    {
      m_adapterName = toByteArray(aName);
      m_headerLength += m_adapterName.length;
      m_additionalLength += m_adapterName.length;
    }
  }
  
  public void setName(String name)
  {
    if ((name != null) && (name.length() > 0))
    {
      m_name = toByteArray(name);
      m_headerLength += m_name.length;
      m_additionalLength += m_name.length;
    }
  }
  
  public void setDescription(String desc)
  {
    if ((desc != null) && (desc.length() > 0))
    {
      m_description = toByteArray(desc);
      m_headerLength += m_description.length;
      m_additionalLength += m_description.length;
    }
  }
  
  /**
   * Keeps a reference to the caller's array, not a copy, and counts its length toward both totals
   * like the string setters do.
   */
  public void setConfiguration(byte[] config)
  {
    if ((config != null) && (config.length > 0))
    {
      m_configuration = config;
      m_headerLength += m_configuration.length;
      m_additionalLength += m_configuration.length;
    }
  }
  
  public void setIsLogEnable(boolean isLogEnable)
  {
    if (isLogEnable) {
      m_isLogEnable = 1;
    } else {
      m_isLogEnable = 0;
    }
  }
  
  public void setLogLevel(String logLevel)
  {
    if ((logLevel != null) && (logLevel.length() > 0))
    {
      m_logLevel = toByteArray(logLevel);
      m_headerLength += m_logLevel.length;
      m_additionalLength += m_logLevel.length;
    }
  }
  
  public void setLogLocation(String logLocation)
  {
    if ((logLocation != null) && (logLocation.length() > 0))
    {
      m_logLocation = toByteArray(logLocation);
      m_headerLength += m_logLocation.length;
      m_additionalLength += m_logLocation.length;
    }
  }
  
  public void setLogMaxSize(int logMaxSize)
  {
    m_logMaxSize = logMaxSize;
  }
  
  public void setLogMaxRollover(int rollover)
  {
    m_logMaxRollover = rollover;
  }
  
  /**
   * Reads a short length prefix at index, then that many value bytes, and returns the index just
   * past them. If index is already at or past the end of ba, the field keeps its current value and
   * index comes back unchanged; the other readers behave the same way.
   */
  private int setAdapterName(byte[] ba, int index)
  {
    int currentIndex = index;
    if (index < ba.length)
    {
      int valueLength = getShortValueOfCanonicalForm(ba, currentIndex);
      
      currentIndex += NativeShort.LENGTH_IN_BYTES;
      m_adapterName = getBytes(ba, currentIndex, valueLength);
      currentIndex += valueLength;
    }
    return currentIndex;
  }
  
  private int setName(byte[] ba, int index)
  {
    int currentIndex = index;
    if (index < ba.length)
    {
      int valueLength = getShortValueOfCanonicalForm(ba, currentIndex);
      
      currentIndex += NativeShort.LENGTH_IN_BYTES;
      m_name = getBytes(ba, currentIndex, valueLength);
      currentIndex += valueLength;
    }
    return currentIndex;
  }
  
  private int setDescription(byte[] ba, int index)
  {
    int currentIndex = index;
    if (index < ba.length)
    {
      int valueLength = getShortValueOfCanonicalForm(ba, currentIndex);
      
      currentIndex += NativeShort.LENGTH_IN_BYTES;
      m_description = getBytes(ba, currentIndex, valueLength);
      currentIndex += valueLength;
    }
    return currentIndex;
  }
  
  private int setConfiguration(byte[] ba, int index)
  {
    int currentIndex = index;
    if (index < ba.length)
    {
      int configurationLength = getShortValueOfCanonicalForm(ba, currentIndex);
      currentIndex += NativeShort.LENGTH_IN_BYTES;
      m_configuration = getBytes(ba, currentIndex, configurationLength);
      currentIndex += configurationLength;
    }
    return currentIndex;
  }
  
  private int setIsLogEnable(byte[] ba, int index)
  {
    int currentIndex = index;
    if (index < ba.length)
    {
      m_isLogEnable = ba[currentIndex];
      currentIndex++;
    }
    return currentIndex;
  }
  
  private int setLogLevel(byte[] ba, int index)
  {
    int currentIndex = index;
    if (index < ba.length)
    {
      int logLevelLength = getShortValueOfCanonicalForm(ba, currentIndex);
      currentIndex += NativeShort.LENGTH_IN_BYTES;
      m_logLevel = getBytes(ba, currentIndex, logLevelLength);
      currentIndex += logLevelLength;
    }
    return currentIndex;
  }
  
  private int setLogLocation(byte[] ba, int index)
  {
    int currentIndex = index;
    if (index < ba.length)
    {
      int logDirectoryLength = getShortValueOfCanonicalForm(ba, currentIndex);
      currentIndex += NativeShort.LENGTH_IN_BYTES;
      m_logLocation = getBytes(ba, currentIndex, logDirectoryLength);
      currentIndex += logDirectoryLength;
    }
    return currentIndex;
  }
  
  /**
   * Takes the 4 bytes at index and decodes them with NativeInteger.byteToInt, mirroring
   * writeIntValue on the write side.
   */
  private int setLogMaxSize(byte[] ba, int index)
  {
    int currentIndex = index;
    if (index < ba.length)
    {
      byte[] temp = getBytes(ba, currentIndex, 4);
      m_logMaxSize = NativeInteger.byteToInt(temp);
      currentIndex += 4;
    }
    return currentIndex;
  }
  
  private int setLogMaxRollover(byte[] ba, int index)
  {
    int currentIndex = index;
    if (index < ba.length)
    {
      byte[] temp = getBytes(ba, currentIndex, 4);
      m_logMaxRollover = NativeInteger.byteToInt(temp);
      currentIndex += 4;
    }
    return currentIndex;
  }
}
