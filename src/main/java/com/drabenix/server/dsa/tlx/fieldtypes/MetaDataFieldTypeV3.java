package com.drabenix.server.dsa.tlx.fieldtypes;

import com.drabenix.error.tlx.FieldWriteException;
import com.drabenix.server.dsa.tlx.NativeField;

/**
 * This class will write version 3 meta data information to the
 * disk
 */
public class MetaDataFieldTypeV3 extends MetaDataFieldType
{
  
  /**
   * Constructor
   * @param nativeField the NativeField that this type stores
   */
  public MetaDataFieldTypeV3(NativeField nativeField, String encoding)
  {
    // Version 3 writes nothing through writeMetaDataEntry. All four arguments are ignored and the
    // output position does not move.
    super(nativeField, encoding);
  }

  /**
   * Writes a piece of MetaData to file. For v3 of the data model it is
   * offEdgeDataOffset, offEdgeDataLength, lengthWithAttributes, and reserved
   * @param firstInt not used in this version
   * @param secondInt not used in this version
   * @param firstShort not used in this version
   * @param secondShort not used in this version
   * 
   * @throws FieldWriteException if there is an error writing to disk
   */
  public void writeMetaDataEntry(int firstInt, int secondInt, int firstShort, int secondShort) throws FieldWriteException
  {
    //nothing is written in this version
  }

}
