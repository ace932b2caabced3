package com.drabenix.server.dsa.tlx.fieldtypes;

import com.drabenix.error.tlx.FieldWriteException;
import com.drabenix.server.dsa.tlx.NativeField;

/**
 * This class will contain the meta data for a field and
 * write it to disk in the proper order, etc. There a special
 * meta data types for documentMetaData and data
 */
public abstract class MetaDataFieldType extends FieldType
{

  /**
   * Constructor
   * @param nativeField the NativeField that this type stores
   */
  public MetaDataFieldType(NativeField nativeField, String encoding)
  {
    // The four-value entry shape is shared by all versions, and subclasses decide what reaches
    // disk. The two shorts are passed as ints.
    super(nativeField, encoding);
  }
  
  /**
   * Writes a piece of MetaData to file. For v1 & v2 of the 
   * data model its offset, fileRef, length, numberOfFields.
   * For the version 3 data model, it is offEdgeDataOffset,
   * offEdgeDataLength, lengthWithAttributes, and reserved.  
   * @param firstInt the offset in version1 & 2, offEdgeDataOffset in version 3
   * @param secondInt the fileRef in version 1 & 2, offEdgeDataLength in version 3
   * @param firstShort the length in version 1 & 2, lengthWithAttributes in version 3
   * @param secondShort the numberOfFields in version 1 & 2, reserved in version 3
   * @throws FieldWriteException if there is an error writing to disk
   */
  public abstract void writeMetaDataEntry(int firstInt, int secondInt, int firstShort, int secondShort) throws FieldWriteException;
  
  
}
