package com.drabenix.server.dsa.tlx;

import com.drabenix.xml.parser.common.UniqueId;

import java.util.HashMap;
import java.util.Map;

/**
 * This class contains other classes/maps etc that are required
 * to read user data
 */
public class UserDataReadContext
{
  /**
   * All references are fixed at construction and never checked for null. The getters return
   * exactly what was passed in.
   */
  private final NativeFieldFile m_nativeFile;
  private final UniqueId m_currentUniqueId;
  private final String m_encoding;
  /**
   * This map is the only mutable state. It is a plain HashMap, so everyone holding this context
   * shares it without synchronisation.
   */
  private  final Map m_additionalContextMap = new HashMap();
   
  /**
   * Constructor
   * @param nativeFile the NativeFieldFile being populated data to
   * @param currentUniqueId the current uniqueId
   * @param encoding the encoding type the text file is using
   */
  public UserDataReadContext(NativeFieldFile nativeFile, UniqueId currentUniqueId, String encoding)
  {
    m_nativeFile = nativeFile;
    m_currentUniqueId = currentUniqueId;
    m_encoding = encoding;
  }
  
  /**
   * Returns the NativeFieldFile being populated to
   * @return the NativeFieldFile
   */
  public NativeFieldFile getNativeFile()
  {
    return m_nativeFile;
  }
  
  /**
   * Returns the current uniqueId
   * @return the current uniqueId
   */
  public UniqueId getCurrentUniqueId()
  {
    return m_currentUniqueId;
  }
  
  /**
   * Returns the encoding type used
   * @return the encoding type, as a string (ie. UTF-16)
   */
  public String getEncoding()
  {
    return m_encoding;
  }
  
  /**
   * Returns a map that lets additional context information
   * to be stored/retrieved
   * @return a Map that can store any extra context information.
   */
  public Map getAdditionalContextMap()
  {
    return m_additionalContextMap;
  }
}
