package com.drabenix.server.dsa.tlx.fieldtypes;

import com.drabenix.error.tlx.FieldReadException;
import com.drabenix.error.tlx.FieldWriteException;
import com.drabenix.server.dsa.tlx.NativeField;
import com.drabenix.server.dsa.tlx.NativeInputStreamReader;
import com.drabenix.server.dsa.tlx.TLXStorageConstants;
import com.drabenix.util.UnsyncStringBuffer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * This class is responsible for writing prefix entries
 * to disk. and storing which prefixes were stored 
 */
public class PrefixTableFieldType extends FieldType
{
  //maps each stored prefix to its offset on disk
  private final Map m_storedPrefixes;
 
  /**
   * Constructor
   * @param nativeField the native field that this type stores
   */
  public PrefixTableFieldType(NativeField nativeField, String encoding)
  {
    super(nativeField, encoding);
    // Maps each prefix to the Integer offset it was written at. Entries live as long as this
    // object, so each prefix is written once per instance.
    m_storedPrefixes = new HashMap();
  }
  
  
  /**
   * If the prefix as already been encountered and stored, then the offset 
   * is returned, otherwise it is written to disk and that offset is 
   * returned.
   * @param prefix the prefix that belongs with the URI 
   * @return the offset to this prefix on disk, 0xFFFF if the prefix is null or length less than 1
   * @throws FieldWriteException if there is an issue writing this prefix 
   * to disk, if it has not already been stored.
   */
  public int writePrefixEntry(String prefix) throws FieldWriteException
  {
    //if it is null or zero, return NO_PREFIX
    if (prefix == null || prefix.length() < 1)
      return TLXStorageConstants.NO_PREFIX;
    
    //get entry
    Integer offsetInt = (Integer)m_storedPrefixes.get(prefix);
    //if not in the map, it hasn't been written to disk
    if (offsetInt == null)
    {
      //write to  disk and store in the map
      offsetInt = new Integer(getOutputStream().getOffset()); 
      try
      {
        //write the prefix
        this.getNativeWriter().writeStringWithLength(prefix);
        // The map is updated only after a successful write. A failed prefix is retried at the
        // then-current offset on the next call.
        m_storedPrefixes.put(prefix, offsetInt);
      }
      catch (IOException e)
      {
        throw new FieldWriteException(e);
      }
    }
    
    // Repeats of a prefix return the first offset. Null and empty prefixes got 0xFFFF earlier,
    // with nothing written or stored.
    return offsetInt.intValue(); //return the offset we stored it at
  }

  

  /**
   * Reads the prefix from disk and stores it in the string buffer
   * @param prefixOffset the offset to read the prefix from
   * @param prefix the string buffer that will store the new prefix text in
   * @throws FieldReadException if there is an error reading the prefix from disk
   */
  public void readPrefixEntry(int prefixOffset, UnsyncStringBuffer prefix) throws FieldReadException
  {
    NativeInputStreamReader reader =  getNativeReader();
    // The shared reader is moved to the absolute offset on every call, so reads never depend on
    // where a previous read left it.
    reader.position(prefixOffset);
    try
    {
      reader.readStringWithLength(prefix);
    }
    catch (IOException e)
    {
      FieldReadException readException = new FieldReadException(e);
      // The offset that failed is attached to the exception.
      readException.setArguments(prefixOffset);
      throw readException;
    }
  }
}
