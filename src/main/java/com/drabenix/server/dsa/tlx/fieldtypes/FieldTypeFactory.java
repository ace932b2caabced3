package com.drabenix.server.dsa.tlx.fieldtypes;

import com.drabenix.error.tlx.FieldReadException;
import com.drabenix.error.tlx.UnknownFieldException;
import com.drabenix.server.dsa.tlx.NativeField;
import com.drabenix.server.dsa.tlx.NativeFieldFile;
import com.drabenix.server.jni.Field;
import com.drabenix.server.query.metanodes.TLSMetaNode;
import com.drabenix.util.IntObjectMap;

import java.io.IOException;

/**
 * This factory is responsible for instantiating and administrating all the FieldTypes needed for 
 * the populate operation.  
 */
public class FieldTypeFactory
{  
  /**
   * One FieldType is cached per field number. Fixed keys: 1 document metadata, 2 metadata, 3 junk,
   * 5 prefix table; user field numbers share the same key space.
   */
  private final int m_dataModelVersion;
  private final IntObjectMap m_fieldTypes;
  private final NativeFieldFile m_nativeFieldFile;
  private final String m_encoding;
  
  /**
   * Constructor
   * @param dataModelVersion the data models version
   * @param nativeFieldFile the NativeFieldFile to get data from
   * @param textEndian true if text data in this file is stored little endian
   */
  public FieldTypeFactory (int dataModelVersion, NativeFieldFile nativeFieldFile, boolean textEndian)
  {
    m_dataModelVersion = dataModelVersion;
   m_nativeFieldFile = nativeFieldFile;
   
    //initialize the map that stores objects
    m_fieldTypes = new IntObjectMap();  
    // Every field type from this factory uses one encoding: UTF-16LE when textEndian is true,
    // otherwise UTF-16BE.
    if (textEndian == true)
      m_encoding = "UTF-16LE";
    else
      m_encoding = "UTF-16BE";
  }
  
 
  /**
   * Returns the FieldType class used for Documents MetaData
   * @return the FieldType class used for documentMetaData
   * @throws UnknownFieldException if the field number passed in is not in the file 
   * @throws FieldReadException if there is an exception initializing this field 
   */
  public DocumentMetaDataFieldType getDocumentMetaDataFieldType() throws UnknownFieldException, FieldReadException
  {
    // Created lazily on first call, then the same instance is returned. Its streams and writer
    // positions carry over between callers.
    DocumentMetaDataFieldType documentMetaDataFieldType = (DocumentMetaDataFieldType)m_fieldTypes.get(1);
    //it the field type that wraps this field hasn't been created for the  DocumentMetaData field, create one
    if (documentMetaDataFieldType == null)
    {
      documentMetaDataFieldType = new DocumentMetaDataFieldType(m_nativeFieldFile.getField(1, null), m_encoding);
      m_fieldTypes.put(1, documentMetaDataFieldType);
    }
    return documentMetaDataFieldType;
  }
  
  
  /**
   * Retuns the FieldType class for junk data
   * @return the FieldType used to store junk data
   * @throws UnknownFieldException if the field number passed in is not in the file 
   * @throws FieldReadException if there is an exception initializing this field 
   */
  public UserDataFieldType getJunkFieldType() throws UnknownFieldException, FieldReadException
  {
    // The cache is shared with getUserDataField, so getUserDataField(3, ...) returns this same
    // junk field type.
    UserDataFieldType userDataFieldType = (UserDataFieldType)m_fieldTypes.get(3);
    //it the field type that wraps this field hasn't been created for the junk  field, create one
    if (userDataFieldType == null)
    {
      NativeField nativeField = m_nativeFieldFile.getField(3, null);
      //the Junk field will need to be handled differently in different version
      //due to different in the data model version
      switch (m_dataModelVersion)
      {
        // Only data model version 3 picks the V3 type. Every other value, including 1, falls back
        // to V2.
        case 3:
          userDataFieldType = new UserDataFieldTypeV3(nativeField, m_encoding);
          break;
        default:
          userDataFieldType = new UserDataFieldTypeV2(nativeField, m_encoding);
          break;
      }
      //add it to the map so that we don't have to create it again for each element
      m_fieldTypes.put(3, userDataFieldType);
    }
    return userDataFieldType;
  }
  
  /**
   * Returns the FieldType class for meta data
   * @return the FieldType used to store data meta data information
   * @throws UnknownFieldException if the field number passed in is not in the file 
   * @throws FieldReadException if there is an exception initializing this field 
   */
  public MetaDataFieldType getMetaDataFieldType() throws UnknownFieldException, FieldReadException
  {
    // The cached object is cast to MetaDataFieldType. If key 2 was first filled by
    // getUserDataField, the cast throws ClassCastException.
    MetaDataFieldType metaDataFieldType = (MetaDataFieldType)m_fieldTypes.get(2);
    //it the field type that wraps this field hasn't been created for meta data  field, create one
    if (metaDataFieldType == null)
    {
      //the meta data  field will need to be handled differently in different versions
      //due to different in the data model version
      NativeField nativeField = m_nativeFieldFile.getField(2,null);
      // The version is final, so the class chosen at first creation holds for the factory's
      // lifetime.
      switch (m_dataModelVersion)
      {
        case 3:
          metaDataFieldType = new MetaDataFieldTypeV3(nativeField, m_encoding);
          break;
        default:
          metaDataFieldType = new MetaDataFieldTypeV2(nativeField, m_encoding);
          break;
      }
      //add it to the map so that we don't have to create it again for another element
      m_fieldTypes.put(2, metaDataFieldType);
    }  
    return metaDataFieldType;
  }
  
  
  /**
   * Returns the FieldType used for the prefix field
   * @return the FieldType used for the prefix field
   * @throws UnknownFieldException if there is no field in the file
   * with a prefix field number
   * @throws FieldReadException if there is an exception creating this
   * field.
   */
  public PrefixTableFieldType getPrefixTableFieldType() throws UnknownFieldException, FieldReadException
  {
    PrefixTableFieldType prefixTableFieldType = (PrefixTableFieldType)m_fieldTypes.get(5);

    //it the field type that wraps this field hasn't been created for the  prefix field, create one
    if (prefixTableFieldType == null)
    {
      //create a new one and add it to the map
      prefixTableFieldType = new PrefixTableFieldType(m_nativeFieldFile.getField(5, null), m_encoding);
      m_fieldTypes.put(5, prefixTableFieldType);
    }
    return prefixTableFieldType;
  }

  
  /**
   * Returns the UserDataFieldType class so that the 
   * user data field type can be written to disk - for that 
   * one field. 
   * @param fieldNum the field number
   * @param nodeDef the NodeDef (not tlsType node !) that is  related
   * to this user data field
   * @return the FieldType used to store that fields data. 
   * @throws UnknownFieldException if the field number passed in is not in the file 
   * @throws FieldReadException if there is an exception initializing this field 
   */
  public UserDataFieldType getUserDataField(int fieldNum, TLSMetaNode nodeDef)   throws UnknownFieldException, FieldReadException
  {
    // nodeDef is used only when the field number is first seen. Later calls with a different
    // nodeDef get the cached instance unchanged.
    UserDataFieldType userDataFieldType = (UserDataFieldType)m_fieldTypes.get(fieldNum);
    
    //it the field type that wraps this field hasn't been created, create one
    if (userDataFieldType == null)
    {
      //the user data fields will  need to be handled differently in different versions
      //due to different in the data model version; Field.TOKEN_FIELD always uses the version 2 type
      NativeField nativeField = m_nativeFieldFile.getField(fieldNum, nodeDef);
      // Field.TOKEN_FIELD skips the version switch and is always V2, even under data model version 3.
      if (fieldNum == Field.TOKEN_FIELD)
        userDataFieldType = new UserDataFieldTypeV2(nativeField, m_encoding);
      else
      {
        switch (m_dataModelVersion)
        {
          case 3:
            userDataFieldType = new UserDataFieldTypeV3(nativeField, m_encoding);
            break;
          default:
            userDataFieldType = new UserDataFieldTypeV2(nativeField, m_encoding);
            break;
        }
      }
      //add it to the map so that we don't have to create it again for each element
      m_fieldTypes.put(fieldNum, userDataFieldType);
    }
    return userDataFieldType;
  }

  /**
   * Closes any open streams associated with this class
   * @throws IOException if there are any issues closing
   * the field types.
   */
  public void close() throws IOException
  {
    //now close all streams associated with the field types
    FieldType[] fieldTypes = new FieldType[m_fieldTypes.size()];
    m_fieldTypes.toArray(fieldTypes);
    
    // Close is attempted on every field type even after a failure. Only the last IOException is
    // rethrown, after the map is cleared. Later getter calls then create fresh field types.
    IOException ioException = null;
    for (int i = 0; i< fieldTypes.length; i++)
    {
      try
      {
        fieldTypes[i].close();
      }
      catch (IOException e)
      {
        ioException = e;
      }
    }
    
    //remove all field types
    m_fieldTypes.clear();
    
    //if an IOException occured, throw it here
    if (ioException != null)
      throw ioException;
    
  }

  
}
