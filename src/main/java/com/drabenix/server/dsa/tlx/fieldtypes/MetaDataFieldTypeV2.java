package com.drabenix.server.dsa.tlx.fieldtypes;

import com.drabenix.error.tlx.FieldWriteException;
import com.drabenix.server.datatypes.IntegerExtension;
import com.drabenix.server.datatypes.ShortExtension;
import com.drabenix.server.dsa.tlx.NativeField;

import java.io.IOException;

/**
 * This class is responsible for writing to disk information regarding a
 * chunk of data (like a document, or one user data field)
 * 
 * an int for the offset (into the file), an int for the file ref,
 * a short for the length (in bytes) and a short for the number of fields.  
 */
public final class MetaDataFieldTypeV2 extends MetaDataFieldType
{ 
  /**
   * Constructor
   * @param nativeField the NativeField that this type stores
   */
  public MetaDataFieldTypeV2(NativeField nativeField, String encoding)
  {
    super(nativeField, encoding);
  }


  /* (non-Javadoc)
 * @see com.drabenix.server.dsa.tlx.fieldtypes.MetaDataFieldType#writeMetaDataEntry(int, int, int, int)
 */
public void writeMetaDataEntry(int offset, int fileRef, int length, int numberOfFields) throws FieldWriteException
  {
    try
    {
      // Fixed 12-byte record: offset in bytes 0–3, fileRef in 4–7, length in 8–9, numberOfFields
      // in 10–11. Byte order is set by IntegerExtension and ShortExtension. Each call advances the
      // output by 12, so the third entry starts 24 bytes after the first.
      byte[] buffer = new byte[12];

      //write the first 4 bytes which represent the offset
      IntegerExtension.intToByte(offset, buffer, 0);
      
      //next 4 bytes are the fileRef
      IntegerExtension.intToByte(fileRef, buffer, 4);
      
      //next 2 bytes are the length
      ShortExtension.shortToByte(length, buffer, 8);
      
      //next 2 bytes are the numberOfFields
      ShortExtension.shortToByte(numberOfFields, buffer, 10);
      
      //write these 12 bytes out
      getOutputStream().write(buffer);
    }
    catch (IOException e)
    {
      // Only IOException is converted; the buffer is rebuilt on every call.
      throw new FieldWriteException(e);
    }
  }
}
