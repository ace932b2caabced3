package com.drabenix.server.dsa.tlx.fieldtypes;

import com.drabenix.error.tlx.FieldReadException;
import com.drabenix.error.tlx.FieldWriteException;
import com.drabenix.server.dsa.tlx.MetaData;
import com.drabenix.server.dsa.tlx.NativeField;

import java.io.IOException;

/**
 * This class will contain the document meta data and offer to
 * write this information to disk.
 */
public class DocumentMetaDataFieldType extends FieldType
{
  /**
   * Constructor
   * @param nativeField the NativeField that this type stores
   */
  public DocumentMetaDataFieldType(NativeField nativeField, String encoding)
  {
    // The encoding is handed to FieldType, which builds the reader and writer with it.
    super(nativeField, encoding);
  }

    
  /**
   * Writes the documents metaData to disk.
   * @param metaData the MetaData object
   * @throws FieldWriteException if there is an IOException writing
   * the documentMetaData to disk
   */
  public void write(MetaData metaData) throws FieldWriteException
  {
    try
    {
      // The on-disk layout is left entirely to MetaData. Only an IOException is wrapped; other
      // exceptions pass through.
      metaData.write(getNativeWriter());
    }
    catch (IOException e)
    {
      throw new FieldWriteException(e);
    }
  }
  
  /**
   * Reads the value of the datas metaData from disk. 
   * @param metaData the metaData object to store this information in
   * @param readDataNumberOfFields not used
   * @throws FieldReadException if there in an Exception reading the MetaData
   */
  public void readFieldType(MetaData metaData, boolean readDataNumberOfFields) throws FieldReadException
  {
    try
    {
      // readDataNumberOfFields is ignored; the whole layout is read by MetaData.
      metaData.read(getNativeReader());
    }
    catch (IOException e)
    {
      // The failure carries the metadata's validation version as its argument for the error
      // report.
      FieldReadException fieldReadException = new FieldReadException(e);
      fieldReadException.setArguments(metaData.getValidationVersion());
      throw fieldReadException;
    }
  }
}
