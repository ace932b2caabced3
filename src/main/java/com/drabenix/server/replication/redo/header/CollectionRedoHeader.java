/*
 * Holds the collection-level details of one redo-log entry as encoded byte arrays and turns them
 * into, and back from, one flat byte record appended after the fields of
 * AbstractRedoLogEntryHeader. Setters store each value and add its size to both m_headerLength and
 * m_additionalLength. getContextToWrite later writes every field at fixed order into the buffer
 * the superclass builds, starting where the base part ends. setContextFromRead walks a received
 * buffer in exactly the same order, so both methods must change together. Two helper classes pack
 * the QName list and the validation document list into per-entry byte arrays and rebuild objects
 * from them on demand.
 */
package com.drabenix.server.replication.redo.header;

import com.drabenix.error.TLException;
import com.drabenix.server.dataobjects.ValidationDocumentUri;
import com.drabenix.server.dataobjects.types.ValidationDocumentUriTypeType;
import com.drabenix.server.datatypes.ByteExtension;
import com.drabenix.server.dsa.tlx.TLXConstants;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.jni.NativeInteger;
import com.drabenix.util.jni.NativeLong;
import com.drabenix.util.jni.NativeShort;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.framework.DefaultSystemContext;
import com.drabenix.xquery.io.EmptySequence;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.InputUtility;
import com.drabenix.xquery.streaming.XMLInputSequence;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Every textual field is kept only in encoded form, and the getters decode on each call; a null
 * field means the value was never set or was not present in the record that was read.
 */
@SuppressWarnings("unchecked")
public class CollectionRedoHeader extends AbstractRedoLogEntryHeader
{

  
  /**
   * Null until a non-empty value is set or read; setters ignore null and empty input, so an empty
   * string can never be stored here.
   */
  private byte[]        m_dataSourceName = null;
  private byte[]        m_databaseName = null;
  private byte[]        m_collectionName = null;
  private byte[]        m_collectionNewName = null;
  private byte[]        m_description = null;
  private byte[]        m_storageData = null;
  
  private byte[]        m_dtdUri = null;
  private byte[]        m_validationContent = null;
  private byte[]        m_sampleXMLDocument = null;
  /**
   * Minus one marks "no version"; getValidationVersion turns that into null.
   */
  private int           m_validationVersion;
  /**
   * Entry count written ahead of the QName entries; it alone decides whether setContextFromRead
   * reads any entries.
   */
  private int           m_numberOfQName;
  private QNameHeader   m_qNameHeader;
  /**
   * Same role as m_numberOfQName, but for the validation document entries.
   */
  private int           m_numberOfValidationDocumentUris;
  private ValidationDocumentHeader
                        m_validationDocumentHeader;
  
  /**
   * Bytes this class adds on top of the base header: META_LENGTH plus the length of every payload
   * set so far. getContextToWrite subtracts it from m_headerLength to find where its own fields
   * start.
   */
  private transient int 
                        m_additionalLength;
  
  // Used for copyCollection.
  private byte[]        m_originalCollectionUri = null;
  /**
   * Filled either from a string by setCopyCollectionDestinationUri or raw by
   * setCollectionUriToCopyInto.
   */
  private byte[]        m_newCollectionUriToCopyInto = null;
  /**
   * Stored as one byte; only the value 1 is read back as true.
   */
  private byte          m_preserveIndexes = 0;  // Default is false.
  /**
   * Prefix characters encoded by toByteArray; getPrefix decodes them with
   * TLXConstants.UTF16_OS_BASE_ENCODING, so the two encodings must agree.
   */
  private byte[]        m_prefix;
  
  /**
   * Size of the fixed part of this class's record, excluding the variable payload bytes.
   */
  static final int META_LENGTH;
  
  static
  {
  	// Additional meta length for to hold length information about the contents listed below.
  	META_LENGTH = NativeShort.LENGTH_IN_BYTES + NativeShort.LENGTH_IN_BYTES + NativeShort.LENGTH_IN_BYTES + 
  			NativeShort.LENGTH_IN_BYTES + NativeShort.LENGTH_IN_BYTES + NativeShort.LENGTH_IN_BYTES + 
  			NativeShort.LENGTH_IN_BYTES + NativeShort.LENGTH_IN_BYTES + 
  			4 + 4 + 4 + 
  			4 + NativeShort.LENGTH_IN_BYTES + NativeShort.LENGTH_IN_BYTES + 
  			ByteExtension.LENGTH_IN_BYTES + NativeShort.LENGTH_IN_BYTES;
  }
  
  public CollectionRedoHeader(){
    // Passes -1 for both level and operation; the matching values are then expected to come from
    // setContextFromRead.
    this((byte)-1, (byte)-1);
  }
  
  public CollectionRedoHeader(byte level, byte operation) {
    super(level, operation);
    m_databaseName = null;
    m_description = null;
    m_storageData = null;
    m_dtdUri = null;
    m_validationContent = null;
    m_sampleXMLDocument = null;
    m_prefix = null;
    m_numberOfQName = 0;
    m_qNameHeader = null;
    m_numberOfValidationDocumentUris = 0;
    m_validationDocumentHeader = null;
    // Starts at the "no version" marker so an unset version reads back as null.
    m_validationVersion = -1;
    
    // Reserves the fixed part up front; each later setter only adds its payload length.
    m_additionalLength = META_LENGTH;
    
    // The superclass sizes the write buffer from m_headerLength, so the fixed part must be counted
    // here before any payload is added.
    m_headerLength += m_additionalLength;
    m_originalCollectionUri = null;
    m_newCollectionUriToCopyInto = null;
    m_preserveIndexes = 0;
  }
  
  /**
   * Decodes the stored bytes with the inherited toString(byte[]) helper; returns null when the
   * field was never filled.
   */
  public String getDataSourceName(){
    String l_dataSourceName = null;
    if(m_dataSourceName != null){
      l_dataSourceName = toString(m_dataSourceName);
    }
    return l_dataSourceName;    
  }
  public String getDatabaseName(){
    String l_databaseName = null;
    if(m_databaseName != null){
      l_databaseName = toString(m_databaseName);
    }
    return l_databaseName;
  }
  
  public String getCollectionName(){
	  	String value = null;
	  	if (m_collectionName != null) {
	  		value = toString(m_collectionName);
	  	}
	  	return value;
  }
  
  public String getCollectionNewName(){
  	String value = null;
  	if (m_collectionNewName != null) {
  		value = toString(m_collectionNewName);
  	}
  	return value;
  }
  
  public String getOriginalCollectionUri() {
  	String value = null;
  	if (m_originalCollectionUri != null) {
  		value = toString(m_originalCollectionUri);
  	}
  	return value;
  }
  
  public String getCollectionUriToCopyInto() {
  	String value = null;
  	if (m_newCollectionUriToCopyInto != null) {
  		value = toString(m_newCollectionUriToCopyInto);
  	}
  	return value;
  }
  
  /**
   * Any stored byte other than 1, including a value read from a record, counts as false.
   */
  public boolean getShouldPreserveIndexes() {
  	return m_preserveIndexes == 1;
  }
  
  public String getDescription(){
    String l_description = null;
    if(m_description != null){
      l_description = toString(m_description);
    }
    return l_description;
  }
  /**
   * Each call wraps the same stored array in a fresh stream, so callers can read it repeatedly
   * without interfering with one another.
   */
  public InputStream getStorageData(){
    InputStream l_storageData = null;
    if(m_storageData != null){
      l_storageData = new ByteArrayInputStream(m_storageData);
    }
    return l_storageData;
  }
  public String getDtdUri(){
    String l_dtdUri = null;
    if(m_dtdUri != null){
      l_dtdUri = toString(m_dtdUri);
    }
    return l_dtdUri;
  }
  /**
   * Like getStorageData, each call returns a new stream over the stored bytes, or null when none
   * were set.
   */
  public InputStream getValidationContent(){
    InputStream validationContent = null;
    if(m_validationContent != null){
      validationContent = new ByteArrayInputStream(m_validationContent);
    }
    return validationContent;
  }
 
  /**
   * Parses the stored bytes as XML with the default system context; each call builds a new
   * sequence, so repeated calls each start from the beginning.
   */
  public InputSequence getSampleXMLDocument() throws TLException
  {
    InputSequence sampleXMLDocument;
    if (m_sampleXMLDocument != null) {
      sampleXMLDocument = new XMLInputSequence(DefaultSystemContext.
    			getInstance(), new ByteArrayInputStream(m_sampleXMLDocument));
      // The sequence must be prepared for reading before next() can move it.
      InputUtility.setupForRead(sampleXMLDocument);
      // advance to the first item.
      sampleXMLDocument.next();
    }
    else {
      // An absent document yields the shared empty sequence instead of null, so callers need no
      // null check.
      sampleXMLDocument = EmptySequence.getInstance();
    }
    return sampleXMLDocument;
  }
  
  /**
   * Returns null only for the -1 marker; any other value, including 0, is boxed and returned.
   */
  public Integer getValidationVersion(){
    Integer retVal = null;
    if(m_validationVersion != -1){        
      retVal = new Integer(m_validationVersion);
    }
    return retVal;   
  }
  
  /**
   * Rebuilds QName objects from the stored bytes on every call; with no header it returns an
   * immutable empty list.
   */
  public List<QName> getQNames(){
    if(m_qNameHeader != null){
      return m_qNameHeader.getQNames();
    }
    return Collections.emptyList();   
  }
  
  /**
   * Decodes each stored entry into a new ValidationDocumentUri on every call; no header yields an
   * immutable empty list.
   */
  public List<ValidationDocumentUri> getValidationDocumentUri(){
    if(m_validationDocumentHeader != null){
      return m_validationDocumentHeader.getValidationDocumentInstances();
    }
    return Collections.emptyList();
  }
  /**
   * Fills the buffer built by the superclass, which is sized by m_headerLength; every setter
   * therefore has to run before this call, or its bytes would not fit.
   */
  public byte[] getContextToWrite(){
    byte[] l_toWrite = super.getContextToWrite();
    // Start of this class's part: for example with m_headerLength 90 and m_additionalLength 70,
    // writing begins at offset 20, right after the base fields.
    int l_pos = m_headerLength - m_additionalLength;
    // Each write helper returns the number of bytes it used, so l_pos always points at the next
    // free byte; the field order here is the record layout and must match setContextFromRead.
    l_pos += writeLengthAndDataShort(m_dataSourceName, l_toWrite, l_pos);
    l_pos += writeLengthAndDataShort(m_databaseName, l_toWrite, l_pos);
    l_pos += writeLengthAndDataShort(m_collectionName, l_toWrite, l_pos);
    l_pos += writeLengthAndDataShort(m_collectionNewName, l_toWrite, l_pos);
    l_pos += writeLengthAndDataShort(m_description, l_toWrite, l_pos);
    l_pos += writeLengthAndDataShort(m_storageData, l_toWrite, l_pos);
    l_pos += writeLengthAndDataShort(m_dtdUri, l_toWrite, l_pos);
    
    // Short-prefixed fields are read back through a signed short length, so each of them must stay
    // within the short range.
    l_pos += writeLengthAndDataShort(m_validationContent, l_toWrite, l_pos);
 
    // The sample document is the one payload with a 4-byte length prefix, read back by
    // setSampleXMLDocument as an int, so it may exceed the short range.
    l_pos += writeLengthAndData(m_sampleXMLDocument, l_toWrite, l_pos);
    // Written even when unset, so the -1 marker survives the round trip.
    l_pos += writeIntValue(m_validationVersion, l_toWrite, l_pos);
    
    l_pos += writeLengthAndDataShort(m_originalCollectionUri, l_toWrite, l_pos);
    l_pos += writeLengthAndDataShort(m_newCollectionUriToCopyInto, l_toWrite, l_pos);
    // A single raw byte, counted once in META_LENGTH.
    l_pos += writeByte(m_preserveIndexes, l_toWrite, l_pos);
    
    l_pos += writeLengthAndDataShort(m_prefix, l_toWrite, l_pos);
    // The count is always written, even when zero, because the reader uses it to decide whether
    // entries follow.
    l_pos += writeIntValue(m_numberOfQName, l_toWrite, l_pos);
    // Whenever the count is positive, setQNames has also built m_qNameHeader, whose byte entries
    // were counted in both lengths when it was created.
    if(m_numberOfQName > 0){
      List list = m_qNameHeader.getQNamesInByteEntry();
      for(int i=0;i < list.size(); i++){
          byte[] qNameinList = (byte[])list.get(i);
          l_pos += writeLengthAndDataShort(qNameinList, l_toWrite, l_pos);   
      }   
    }
    
    // Same count-then-entries layout as for the QNames above.
    l_pos += writeIntValue(m_numberOfValidationDocumentUris, l_toWrite, l_pos);
    if(m_numberOfValidationDocumentUris > 0){
      List validationUris = m_validationDocumentHeader.getValidationDocumentsListInByteContent();
      int size = validationUris.size();
      for(int i =0; i < size;i++){
        byte[] data = (byte[])validationUris.get(i);
        l_pos += writeLengthAndDataShort(data, l_toWrite,l_pos);
      }
    }
    
    return l_toWrite;
  }
  
  /**
   * Reads the fields in the same order getContextToWrite wrote them and returns the offset just
   * past the last byte consumed. Each reader stops once the offset reaches the end of a_readValue,
   * so a shorter record leaves the remaining fields at their constructor defaults.
   */
  public int setContextFromRead(byte[] a_readValue, int a_offSet, int a_length){
      
    // The base header fields come first, and the superclass reports where they end.
    int l_pos = super.setContextFromRead(a_readValue, a_offSet, a_length);
    l_pos = setDataSourceName(a_readValue, l_pos);    
    l_pos = setDatabaseName(a_readValue, l_pos);
    l_pos = setCollectionName(a_readValue, l_pos);
    l_pos = setCollectionNewName(a_readValue, l_pos);
    l_pos = setDescription(a_readValue, l_pos);
    l_pos = setStorageData(a_readValue, l_pos);
    l_pos = setDtdUri(a_readValue, l_pos);
    l_pos = setValidationContent(a_readValue, l_pos);
    l_pos = setSampleXMLDocument(a_readValue, l_pos);
    l_pos = setValidationVersion(a_readValue, l_pos);
    
    l_pos = setOriginalCollectionUri(a_readValue, l_pos);
    l_pos = setCollectionUriToCopyInto(a_readValue, l_pos);
    l_pos = setShouldPreserveIndexes(a_readValue, l_pos);
    
    l_pos = setPrefix(a_readValue, l_pos);
    l_pos = setNumberOfQNames(a_readValue, l_pos);
    // Entries are read only when the count just read is positive; with a zero count the offset
    // moves straight on to the validation document count.
    if(m_numberOfQName > 0){
      l_pos = setQNameHeader(a_readValue, l_pos);
    }
    
    l_pos = setNumberOfValidationDocumentUris(a_readValue,l_pos);
    if(m_numberOfValidationDocumentUris > 0){
      l_pos = setValidationDocumentHeader(a_readValue, l_pos);
    }    
    
    return l_pos;
  }
 
  /**
   * Ignores null or empty names; otherwise stores the encoded bytes and grows both lengths by
   * their size so the write buffer has room.
   */
  public void setDataSourceName(String a_dataSourceName){
    if(a_dataSourceName != null && a_dataSourceName.length() > 0){
      m_dataSourceName = toByteArray(a_dataSourceName);
      m_headerLength += m_dataSourceName.length;
      m_additionalLength += m_dataSourceName.length;
    }
  }
  
  /**
   * Same rule as setDataSourceName: null or empty input leaves the field unset and the lengths
   * unchanged.
   */
  public void setCollectionName(String a_collectionName){
    if(a_collectionName != null && a_collectionName.length() > 0){
      m_collectionName = toByteArray(a_collectionName);
      m_headerLength += m_collectionName.length;
      m_additionalLength += m_collectionName.length;
    }
  }
  
  public void setCollectionNewName(String a_collectionNewName){
    if(a_collectionNewName != null && a_collectionNewName.length() > 0){
      m_collectionNewName = toByteArray(a_collectionNewName);
      m_headerLength += m_collectionNewName.length;
      m_additionalLength += m_collectionNewName.length;
    }
  }
  
  public void setDatabaseName(String a_databaseName){
    if(a_databaseName != null && a_databaseName.length() > 0){
      m_databaseName = toByteArray(a_databaseName);
      m_headerLength += m_databaseName.length;
      m_additionalLength += m_databaseName.length;
    }
  }
  
  public void setDescription(String a_description){
    if(a_description != null && a_description.length() > 0){
      m_description = toByteArray(a_description);
      m_headerLength += m_description.length;
      m_additionalLength += m_description.length;
    }
  }
  /**
   * Keeps the caller's array as given; null or zero-length data is ignored.
   */
  public void setStorageData(byte[] a_storageData){
    if(a_storageData != null && a_storageData.length > 0){
      m_storageData = a_storageData;
      m_headerLength += m_storageData.length;
      m_additionalLength += m_storageData.length;
    }
  }
  public void setDtdUri(String a_dtdUri){
    if(a_dtdUri != null && a_dtdUri.length() > 0){
      m_dtdUri = toByteArray(a_dtdUri);;
      m_headerLength += m_dtdUri.length;
      m_additionalLength += m_dtdUri.length;
    }
  }
  
  /**
   * Sets CopyCollectionOriginalUri.
   */
  public void setCopyCollectionOriginalUri(String a_uri) {
  	// Fills the same field as setOriginalCollectionUri(byte[]), from a string instead of raw
  	// bytes.
  	if (a_uri != null && a_uri.length() > 0) {
  		m_originalCollectionUri = toByteArray(a_uri);
  		m_headerLength += m_originalCollectionUri.length;
  		m_additionalLength += m_originalCollectionUri.length;
  	}
  }
  
  /**
   * Sets CopyCollectionDestinationUri.
   */
  public void setCopyCollectionDestinationUri(String a_uri) {
  	// Fills the same field as setCollectionUriToCopyInto(byte[]), from a string instead of raw
  	// bytes.
  	if (a_uri != null && a_uri.length() > 0) {
  		m_newCollectionUriToCopyInto = toByteArray(a_uri);
  		m_headerLength += m_newCollectionUriToCopyInto.length;
  		m_additionalLength += m_newCollectionUriToCopyInto.length;
  	}
  }
  
  
  /**
   * Keeps the caller's array; its size is added to both lengths so getContextToWrite reserves room
   * for it.
   */
  public void setValidationContent(byte[] a_validationContent){
    if(a_validationContent != null && a_validationContent.length > 0){
      m_validationContent = a_validationContent;
      m_headerLength += m_validationContent.length;
      m_additionalLength += m_validationContent.length;
    }
  }
  
  /**
   * The array is stored as given; its bytes are later written behind a 4-byte length.
   */
  public void setSampleXMLDocument(byte[] a_sampleXmlDocument){
    if(a_sampleXmlDocument != null && a_sampleXmlDocument.length > 0){
      m_sampleXMLDocument = a_sampleXmlDocument;
      m_headerLength += m_sampleXMLDocument.length;
      m_additionalLength += m_sampleXMLDocument.length;
    }
  }
  
  /**
   * Sets OriginalCollectionUri.
   */
  public void setOriginalCollectionUri(byte[] a_originalUri) {
  	// Raw-bytes form of setCopyCollectionOriginalUri; null or empty input is ignored.
  	if (a_originalUri != null && a_originalUri.length > 0) {
  		m_originalCollectionUri = a_originalUri;
  		m_headerLength += m_originalCollectionUri.length;
  		m_additionalLength += m_originalCollectionUri.length;
  	}
  }
  
  /**
   * Sets CollectionUriToCopyInto.
   */
  public void setCollectionUriToCopyInto(byte[] a_newUriToCopyInto) {
  	if (a_newUriToCopyInto != null && a_newUriToCopyInto.length > 0) {
  		m_newCollectionUriToCopyInto = a_newUriToCopyInto;
  		m_headerLength += m_newCollectionUriToCopyInto.length;
  		m_additionalLength += m_newCollectionUriToCopyInto.length;
  	}
  }

  /**
   * Sets ShouldPreserveIndexes.
   */
  public void setShouldPreserveIndexes(boolean preserveIndexes) {
  	// Needs no length update, since the flag byte is already part of META_LENGTH.
  	m_preserveIndexes = (preserveIndexes == true) ? (byte)1 : (byte)0;
  }
  
  public void setValidationVersion(int a_validationVersion){
    // Needs no length update either: the version integer is part of META_LENGTH whatever its
    // value.
    m_validationVersion = a_validationVersion; 
  }
  
  /**
   * Builds the header even for a null list, giving a count of 0 and no added bytes. For two QNames
   * whose strings encode to 10 and 12 bytes, both lengths grow by 2 + 2 + 10 + 12 = 26.
   */
  public void setQNames(List<QName> l_qNames){
    m_numberOfQName = l_qNames != null ? l_qNames.size() :0;
    m_qNameHeader = new QNameHeader(l_qNames);
    m_additionalLength += m_qNameHeader.getAdditionalLength();
    m_headerLength += m_qNameHeader.getAdditionalLength();
  }
  
  /**
   * Returns null when no prefix, or an empty one, is stored; an encoding the platform does not
   * support is rethrown wrapped in a TLException.
   */
  public CharArrayReference getPrefix() throws TLException{
		CharString retVal = null;
			try{
				if (m_prefix != null && m_prefix.length > 0)
				{
					retVal = new CharString(new String(m_prefix, TLXConstants.UTF16_OS_BASE_ENCODING));
				}
			}catch(UnsupportedEncodingException e){
				throw new TLException(e);
			}
			return retVal;
  }
  /**
   * Null or empty prefixes are ignored; otherwise the first getLength() characters of the backing
   * array are encoded and counted in both lengths.
   */
  public void setPrefix(CharArrayReference a_prefix) throws TLException{
    if(a_prefix != null && a_prefix.length() > 0)
    {
      m_prefix = toByteArray(a_prefix.getArray(), 0, a_prefix.getLength());
      m_headerLength += m_prefix.length;
      m_additionalLength += m_prefix.length;
    }    
  }
  
  /**
   * Works like setQNames: each document is packed into its own byte entry by
   * ValidationDocumentHeader, and their total size is added to both lengths.
   */
  public void setValidationDocumentUris(List<ValidationDocumentUri> a_validationDocumentUris){
    m_numberOfValidationDocumentUris = a_validationDocumentUris != null ? a_validationDocumentUris.size() : 0; 
    m_validationDocumentHeader = new ValidationDocumentHeader(a_validationDocumentUris);
    m_additionalLength += m_validationDocumentHeader.getAdditionalLength();
    m_headerLength += m_validationDocumentHeader.getAdditionalLength();
  }
  
  /**
   * Diagnostic text: the sample document is shown only by its size, while validation content is
   * decoded and printed as text.
   */
  public String toString()
  {
    UnsyncStringBuffer unsyncSB = new UnsyncStringBuffer(super.toString());
    unsyncSB.append("\ndatasource name = " +((m_dataSourceName != null)?toString(m_dataSourceName):"null"));
    unsyncSB.append("\ndatabase = " +((m_databaseName != null)?toString(m_databaseName):"null"));
    unsyncSB.append("\ncollection name = " +((m_collectionName != null)?toString(m_collectionName):"null"));
    unsyncSB.append("\ncollectionNewName = " +((m_collectionNewName != null)?toString(m_collectionNewName):"null"));
    unsyncSB.append("\ndescription = " +((m_description != null)?toString(m_description):"null"));
    unsyncSB.append("\ndtd uri = " +((m_dtdUri != null)?toString(m_dtdUri):"null"));
    unsyncSB.append("\nvalidation content = " +((m_validationContent != null)?toString(m_validationContent):"null"));
    unsyncSB.append("\nsample xml document = " +((m_sampleXMLDocument != null)? (("sample document size =:" + m_sampleXMLDocument.length)):"null"));
    unsyncSB.append("\nvalidation version = " + m_validationVersion);
    unsyncSB.append("\nqname roots = " +((m_qNameHeader != null)?m_qNameHeader.toString():"null"));
    unsyncSB.append("\nvalidation document uris = " + ((m_validationDocumentHeader != null)?m_validationDocumentHeader.toString():"null"));
    unsyncSB.append("\ncopyCollection originaluri = " + ((m_originalCollectionUri != null) ? toString(m_originalCollectionUri) : "null"));
    unsyncSB.append("\ncopyCollection newUri = " + ((m_newCollectionUriToCopyInto != null) ? toString(m_newCollectionUriToCopyInto) : "null"));
    unsyncSB.append("\ncopyCollection preserveIndexes = " + ((m_preserveIndexes == 1) ? "true" : "false"));
   
    return unsyncSB.toString();
  }
  
  /**
   * Each private reader expects a short length followed by that many bytes, and returns the offset
   * just past them so the next reader starts in the right place.
   */
  private int setDataSourceName(byte[] a_readValue, int a_offSet){
    if(a_offSet < a_readValue.length){
      short length = getShortValueOfCanonicalForm(a_readValue, a_offSet);
      a_offSet += NativeShort.LENGTH_IN_BYTES;
      m_dataSourceName = getBytes(a_readValue, a_offSet, length);
      a_offSet += length;
    }
    return a_offSet;
  }
  
  private int setDatabaseName(byte[] a_readValue, int a_offSet){
    if(a_offSet < a_readValue.length){
      short length = getShortValueOfCanonicalForm(a_readValue, a_offSet);
      a_offSet += NativeShort.LENGTH_IN_BYTES;
      m_databaseName = getBytes(a_readValue, a_offSet, length);
      a_offSet += length;
    }
    return a_offSet;  
  }
  
  private int setCollectionName(byte[] a_readValue, int a_offSet){
    if(a_offSet < a_readValue.length){
      short length = getShortValueOfCanonicalForm(a_readValue, a_offSet);
      a_offSet += NativeShort.LENGTH_IN_BYTES;
      m_collectionName = getBytes(a_readValue, a_offSet, length);
      a_offSet += length;
    }
    return a_offSet;
  }
  
  /**
   * Reads the prefix bytes; getPrefix decodes them later.
   */
  private int setPrefix(byte[] a_readValue,int a_offSet){
  	if(a_offSet < a_readValue.length){
      short length = getShortValueOfCanonicalForm(a_readValue, a_offSet);
      a_offSet += NativeShort.LENGTH_IN_BYTES;
      m_prefix = getBytes(a_readValue, a_offSet, length);
      a_offSet += length;
    }
    return a_offSet;  	
  }
  
  
  private int setCollectionNewName(byte[] a_readValue, int a_offSet){
    if(a_offSet < a_readValue.length){
      short length = getShortValueOfCanonicalForm(a_readValue, a_offSet);
      a_offSet += NativeShort.LENGTH_IN_BYTES;
      m_collectionNewName = getBytes(a_readValue, a_offSet, length);
      a_offSet += length;
    }
    return a_offSet;
  }
  
  private int setDescription(byte[] a_readValue, int a_offSet){
    if(a_offSet < a_readValue.length){
      short length = getShortValueOfCanonicalForm(a_readValue, a_offSet);
      a_offSet += NativeShort.LENGTH_IN_BYTES;
      m_description = getBytes(a_readValue, a_offSet, length);
      a_offSet += length;
    }
    return a_offSet;
  }
  
  /**
   * The storage data is read as raw bytes and handed out later as a stream by getStorageData.
   */
  private int setStorageData(byte[] a_readValue, int a_offSet){
    if(a_offSet < a_readValue.length){
      short length = getShortValueOfCanonicalForm(a_readValue, a_offSet);
      a_offSet += NativeShort.LENGTH_IN_BYTES;
      m_storageData = getBytes(a_readValue, a_offSet, length);
      a_offSet += length;
    }
    return a_offSet;
  }
  private int setDtdUri(byte[] a_readValue, int a_offSet){
    if(a_offSet < a_readValue.length){
      short length = getShortValueOfCanonicalForm(a_readValue, a_offSet);
      a_offSet += NativeShort.LENGTH_IN_BYTES;
      m_dtdUri = getBytes(a_readValue, a_offSet, length);
      a_offSet += length;
    }
    return a_offSet;
  }
  private int setValidationContent(byte[] a_readValue, int a_offSet){
    if(a_offSet < a_readValue.length){
      short length = getShortValueOfCanonicalForm(a_readValue, a_offSet);
      a_offSet += NativeShort.LENGTH_IN_BYTES;
      m_validationContent = getBytes(a_readValue, a_offSet, length);
      a_offSet += length;
    }
    
    return a_offSet;
  }
  
  /**
   * Sets the collection uri into which the copy occurs.
   */
  public int setCollectionUriToCopyInto(byte[] a_readValue, int a_offSet) {
  	// Reads one short-prefixed field; it is public, but it must be called at the matching position
  	// of a record, as setContextFromRead does.
  	if( a_offSet < a_readValue.length) {
  		short length = getShortValueOfCanonicalForm(a_readValue,a_offSet);
  		a_offSet += NativeShort.LENGTH_IN_BYTES;
  		m_newCollectionUriToCopyInto = getBytes(a_readValue, a_offSet, length);
  		a_offSet += length;
  	}
  	return a_offSet;
  }
  
  /**
   * Sets the original collection uri.
   */
  public int setOriginalCollectionUri(byte[] a_readValue, int a_offSet) {
  	// Position-based reader for the original URI; it shares its name with the raw-bytes setter but
  	// consumes the record from a_offSet on.
  	if (a_offSet < a_readValue.length) {
  		short length = getShortValueOfCanonicalForm(a_readValue, a_offSet);
  		a_offSet += NativeShort.LENGTH_IN_BYTES;
  		m_originalCollectionUri = getBytes(a_readValue, a_offSet, length);
  		a_offSet += length;
  	}
  	return a_offSet;
  }
  
  /**
   * Sets b/w reuse possible existing indexes and rebuild. 
   * @param a_readValue, a_offSet
   * @return int containing new offset index.
   */
  private int setShouldPreserveIndexes(byte[] a_readValue, int a_offSet) {
  	if (a_offSet < a_readValue.length) {
  		// Copies the raw byte and moves past it; only the value 1 later reads as true.
  		m_preserveIndexes = a_readValue[a_offSet++];
  	}
  	return a_offSet;
  }
  
  private int setSampleXMLDocument(byte[] a_readValue, int a_offSet) 
  {
    if(a_offSet < a_readValue.length){
      // The length here is a full int, matching the 4-byte prefix written by writeLengthAndData.
      int length = getIntValueOfCanonicalForm(a_readValue,a_offSet);
      a_offSet += 4;
      m_sampleXMLDocument = getBytes(a_readValue, a_offSet, length);
      a_offSet += length;
    }
    return a_offSet;
  }
  
  private int setValidationVersion(byte[] a_readValue, int a_offSet){
    if(a_offSet < a_readValue.length)
    {
      // Decodes exactly four bytes; if the record is shorter than that, the version keeps its
      // previous value.
      m_validationVersion = NativeInteger.byteToInt(getBytes(a_readValue, a_offSet, 4));
      a_offSet += 4;
    }
    return a_offSet;
  }
  
  private int setNumberOfQNames(byte[] a_readValue, int a_offSet){
    if(a_offSet < a_readValue.length){
      // The count read here controls how many short-prefixed QName entries setQNameHeader reads
      // next.
      m_numberOfQName = NativeInteger.byteToInt(getBytes(a_readValue, a_offSet, 4));
      a_offSet += 4;
    }
    return a_offSet;
  }
  
  /**
   * Collects count entries into a new header as raw bytes; they are decoded into QName objects
   * only when getQNames is called.
   */
  private int setQNameHeader(byte[] a_readValue, int a_offSet){
    if(a_offSet < a_readValue.length && m_numberOfQName > 0){
      m_qNameHeader = new QNameHeader();
      for(int i = 0;i < m_numberOfQName; i++){
        short length = getShortValueOfCanonicalForm(a_readValue, a_offSet);
        a_offSet += NativeShort.LENGTH_IN_BYTES;
        byte[] qname = getBytes(a_readValue, a_offSet, length);
        m_qNameHeader.addQName(qname);
        a_offSet += length;
      }
    }
    return a_offSet;    
  }
  
  private int setNumberOfValidationDocumentUris(byte[] a_readValue, int a_offSet){
    if(a_offSet < a_readValue.length){
      m_numberOfValidationDocumentUris = NativeInteger.byteToInt(getBytes(a_readValue, a_offSet, 4));
      a_offSet += 4;
    }    
    return a_offSet;
  }
  
  private int setValidationDocumentHeader(byte[] a_readValue, int a_offSet){
    // Each entry is kept as one packed byte array holding content, base URI, type, version and
    // timestamp, and is decoded later by getValidationDocumentInstances.
    if(a_offSet < a_readValue.length && m_numberOfValidationDocumentUris > 0){
      m_validationDocumentHeader = new ValidationDocumentHeader();
      for(int i=0; i < m_numberOfValidationDocumentUris;i++){
        short length = getShortValueOfCanonicalForm(a_readValue, a_offSet);
        a_offSet += NativeShort.LENGTH_IN_BYTES;
        byte[] l_content = getBytes(a_readValue, a_offSet, length);
        m_validationDocumentHeader.addValidationDocumentUri(l_content);
        a_offSet += length;
      }
    }
    return a_offSet;
  }
  
  /**
   * Keeps QNames as byte arrays in insertion order, either built from QName objects for writing or
   * filled entry by entry through addQName while reading.
   */
  static class QNameHeader{
    
    int               m_additionalLength;
    List              m_parsedQNames;
    
    QNameHeader(){
      m_parsedQNames = new ArrayList();
      m_additionalLength = 0;
    }
    QNameHeader(List a_QNames){
      m_parsedQNames = new ArrayList();
      m_additionalLength = 0;
      parse(a_QNames);
    }
    
    void parse(List a_qNames){
      if(a_qNames != null && !a_qNames.isEmpty()){
        // Two bytes per entry for its length prefix, added before the payload bytes themselves.
        m_additionalLength += a_qNames.size() << 1;
        for(int i=0; i < a_qNames.size(); i++){
          QName l_qName = (QName)a_qNames.get(i);
          // Encodes with the platform default charset; getQNames decodes with the same default, so
          // writer and reader must share it.
          byte[] l_toStore =l_qName.toString().getBytes();
          m_parsedQNames.add(m_parsedQNames.size(),l_toStore);
          m_additionalLength += l_toStore.length;       
        }
      }
    }
    int getAdditionalLength(){
      return m_additionalLength;
    }
    List getQNamesInByteEntry(){
      return m_parsedQNames;
    }
    
    void addQName(byte[] a_qName){
      m_parsedQNames.add(m_parsedQNames.size(), a_qName);
    }
    
    /**
     * Splits each stored string at its last comma into namespace and local name; for example
     * "urn:x,item" yields namespace "urn:x" and name "item".
     */
    List getQNames(){
      List l_qNames = new ArrayList();
      if(m_parsedQNames != null){
        for(int i=0;i < m_parsedQNames.size(); i++){
          String qnameInStringForm = new String((byte[])m_parsedQNames.get(i));
          String namespaceUri = null;
          String name = qnameInStringForm;
          int index = qnameInStringForm.lastIndexOf(',');
          // Only a comma after the first character splits: ",item" has its comma at index 0, so
          // the whole string becomes the name with a null namespace, as does a string without a
          // comma.
          if(index > 0){
            namespaceUri = qnameInStringForm.substring(0, index);
            name = qnameInStringForm.substring(index+1);
          }          
          l_qNames.add(i,new QName(namespaceUri,name));
        }
      }
      return l_qNames;
    }
    
    public String toString()
    {
      UnsyncStringBuffer unsyncSB = new UnsyncStringBuffer("\nnumber of QName: " + m_parsedQNames.size());
      if(m_parsedQNames != null && !m_parsedQNames.isEmpty()){
        for(int i=0; i < m_parsedQNames.size(); i++)
          unsyncSB.append("\nQName.toString() = " + new String((byte[])m_parsedQNames.get(i)));
      }
      return unsyncSB.toString();
    }
  }
  
  /**
   * An inner, non-static class, so it can use the enclosing class's write and read helpers for
   * each entry.
   */
  class ValidationDocumentHeader{
    
    List              m_validationDocuments;
    int               m_additionalLength;
    
    ValidationDocumentHeader()
    {
      m_validationDocuments = new ArrayList();
      m_additionalLength = 0;
    }
    ValidationDocumentHeader(List a_validationDocumentUris)
    {
      m_validationDocuments = new ArrayList();
      m_additionalLength = 0;
      parse(a_validationDocumentUris);
    }
    
    void parse(List a_validatioDocumentUriList)
    {
      if(a_validatioDocumentUriList != null && !a_validatioDocumentUriList.isEmpty())
      {
        // Two bytes per entry for the short length prefix under which getContextToWrite writes
        // each packed entry.
        m_additionalLength += a_validatioDocumentUriList.size() << 1;
        for(int i=0; i < a_validatioDocumentUriList.size(); i++)
        {
          ValidationDocumentUri l_validationDocumentUri = 
                              (ValidationDocumentUri) a_validatioDocumentUriList.get(i);
          
          String l_contentString = l_validationDocumentUri.getContent();
          // Null strings become empty arrays, so every entry always has all three short-prefixed
          // fields.
          byte[] l_contentByteArray = l_contentString != null ? l_contentString.getBytes() : new byte[0];
          
          String l_baseUriString = l_validationDocumentUri.getBaseUri();
          byte[] l_baseUriByteArray = l_baseUriString != null ? l_baseUriString.getBytes() : new byte[0];
          
          ValidationDocumentUriTypeType l_type = l_validationDocumentUri.getType();
          byte[] l_typeByteArray =  l_type != null ? l_type.toString().getBytes() : new byte[0];
            
          
          int l_version = l_validationDocumentUri.getVersion();
         
          // A missing timestamp is stored as 0, which the reader turns back into null.
          long l_timestamp = 0;
          Date l_timestampDate = l_validationDocumentUri.getTimestamp();
          l_timestamp = l_timestampDate != null ? l_timestampDate.getTime() : 0;
          
          // For example, content of 3 bytes, a base URI of 5 and a type of 4 gives three short
          // prefixes + 12 bytes + a 4-byte version + one long.
          int l_toStoreLength = NativeShort.LENGTH_IN_BYTES + NativeShort.LENGTH_IN_BYTES + NativeShort.LENGTH_IN_BYTES +
              l_contentByteArray.length + l_baseUriByteArray.length + l_typeByteArray.length +
              4 + NativeLong.LENGTH_IN_BYTES;
          
          // The entry is packed into its own array first, so getContextToWrite can copy it under a
          // single length prefix.
          byte[] l_toStore = new byte[l_toStoreLength]; 
          
          int l_pos = 0;
          l_pos += writeLengthAndDataShort(l_contentByteArray, l_toStore, l_pos);
          l_pos += writeLengthAndDataShort(l_baseUriByteArray, l_toStore, l_pos);
          l_pos += writeLengthAndDataShort(l_typeByteArray, l_toStore, l_pos);
          l_pos += writeIntValue(l_version, l_toStore, l_pos);
          l_pos += writeLongValue(l_timestamp, l_toStore, l_pos);
          
          m_validationDocuments.add(m_validationDocuments.size(), l_toStore);
          m_additionalLength +=  l_toStoreLength;
        }
      }
    }
    
    int getAdditionalLength(){
      return m_additionalLength;
    }
    void addValidationDocumentUri(byte[] a_validationDocumentUri)
    {
      m_validationDocuments.add(m_validationDocuments.size(),a_validationDocumentUri);
    }
    
    /**
     * Reads one short-prefixed field at a_pos; the caller must itself advance past the prefix and
     * the bytes returned.
     */
    private byte[] setCurrentParsedContent(byte[] content, int a_pos){      
      short length = getShortValueOfCanonicalForm(content, a_pos);
      a_pos += NativeShort.LENGTH_IN_BYTES;
      return getBytes(content, a_pos, length);
    }
    
    /**
     * Reverses the packing done in parse, field by field in the same order, tolerating null arrays
     * for empty fields.
     */
    private ValidationDocumentUri constructValidationDocumentUriFromBinaryContent(byte[] a_serializedValidationDocumentUri){
      int a_pos = 0;
      byte[] contentByteArray = setCurrentParsedContent(a_serializedValidationDocumentUri, a_pos);
      a_pos += NativeShort.LENGTH_IN_BYTES + 
         (contentByteArray != null ? contentByteArray.length : 0);
      
      byte[] baseUriByteArray = setCurrentParsedContent(a_serializedValidationDocumentUri, a_pos);
      a_pos += NativeShort.LENGTH_IN_BYTES + 
            (baseUriByteArray != null ? baseUriByteArray.length : 0);
      
      byte[] type = setCurrentParsedContent(a_serializedValidationDocumentUri, a_pos);
      a_pos += NativeShort.LENGTH_IN_BYTES + 
      				(type != null ? type.length : 0);
          
      int l_version = getIntValueOfCanonicalForm(a_serializedValidationDocumentUri, a_pos);
      a_pos += 4;
      
      long l_timestamp = getLongValueOfCanonicalForm(a_serializedValidationDocumentUri, a_pos);
      a_pos += NativeLong.LENGTH_IN_BYTES;
      
      ValidationDocumentUri l_validationDocumentUri = new ValidationDocumentUri();
      l_validationDocumentUri.setContent(contentByteArray != null? new String(contentByteArray) : null);
      
      l_validationDocumentUri.setBaseUri(baseUriByteArray != null ? new String(baseUriByteArray) : null);
        
      // The type is restored by valueOf on the text that parse stored from the type's toString.
      l_validationDocumentUri.setType(type != null ? ValidationDocumentUriTypeType.valueOf(new String(type)) : null); 
      
      l_validationDocumentUri.setVersion(l_version);
      long l_timestampValue = l_timestamp;
      // A stored 0 means no timestamp, so a Date of exactly 0 milliseconds would also come back as
      // null.
      l_validationDocumentUri.setTimestamp(l_timestampValue != 0 ? new Date(l_timestampValue) : null);
      
      return l_validationDocumentUri;
    } 
    
    List getValidationDocumentsListInByteContent()
    {
      return m_validationDocuments;
    }
    /**
     * Decodes every packed entry into a new object on each call, keeping the original order.
     */
    List getValidationDocumentInstances(){
      List l_validationDocumentList = new ArrayList();
      if(m_validationDocuments != null){
        for(int i = 0; i < m_validationDocuments.size(); i++){
            l_validationDocumentList.add(i,constructValidationDocumentUriFromBinaryContent((byte[])m_validationDocuments.get(i)));
        }         
      }     
      return l_validationDocumentList;
    }
    
    /**
     * Decodes each entry only to print its content and base URI.
     */
    public String toString(){
      UnsyncStringBuffer unsyncSB = new UnsyncStringBuffer("\nnumber of Validation: " + m_validationDocuments.size());
      if(m_validationDocuments != null && !m_validationDocuments.isEmpty()){
        for(int i=0; i < m_validationDocuments.size(); i++){
          ValidationDocumentUri l_validationDocumentUri = 
            constructValidationDocumentUriFromBinaryContent((byte[])m_validationDocuments.get(i));
          unsyncSB.append("\nValidation Document = " + l_validationDocumentUri.getContent() + "baseuri: " + l_validationDocumentUri.getBaseUri());            
        }
      }
      
      return unsyncSB.toString();
    }
  }
}
