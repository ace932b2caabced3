package com.drabenix.server.dsa.tlx.fieldtypes;

import com.drabenix.server.dsa.tlx.NativeField;
import com.drabenix.server.dsa.tlx.NativeFieldInputStream;
import com.drabenix.server.dsa.tlx.NativeFieldOutputStream;
import com.drabenix.server.dsa.tlx.NativeInputStreamReader;
import com.drabenix.server.dsa.tlx.NativeOutputStreamWriter;
import com.drabenix.server.dsa.tlx.RandomAccessOutputStreamDecorator;
import com.drabenix.server.xquery.ServerRuntime;
import com.drabenix.util.io.IO;

import java.io.IOException;

/**
 * The FieldType class represents, stores & reads the data that
 * belongs a particular field
 */
public abstract class FieldType
{
  //the writing/disk stuff
  private NativeOutputStreamWriter m_toDiskWriter;
  private RandomAccessOutputStreamDecorator m_toDiskOutputStream;

  //the reading stuff
  private NativeInputStreamReader m_fromDiskReader;
  private NativeFieldInputStream m_fromDiskInputStream;
  private String m_encoding;
  
 
  /**
   * Constructor
   * @param nativeField the NativeField that this type stores
   */
  public FieldType(NativeField nativeField, String encoding)
  {
    // The constructor calls the overridable initialize. An override therefore runs before the
    // subclass's own field initialisers.
    initialize(nativeField, encoding);
  }
  
  /**
   * Initializes this Object for reuse
   * @param encoding the text data encoding type
   */
  protected void initialize(NativeField nativeField, String encoding)  
  {
    // initialize may run again to reuse this object. The old input stream and writer are closed
    // before their replacements are made.
    m_encoding = encoding;
    
    //clean up the old reading/writing stuff
    IO.close(m_fromDiskInputStream);
    IO.close(m_toDiskWriter);
    
    //the writing/disk stuff- it will write to their own entries
    m_toDiskOutputStream = new RandomAccessOutputStreamDecorator(new NativeFieldOutputStream(nativeField));
    
    //the reading stuff, it will contain the readers to read 1 Object of this type
    m_fromDiskInputStream = new NativeFieldInputStream(nativeField);
    // A new writer is built on every call, so a writer taken from getNativeWriter before a
    // reinitialise is stale afterwards.
    m_toDiskWriter = new NativeOutputStreamWriter(ServerRuntime.getInstance(), m_toDiskOutputStream, m_encoding);
    // The reader object is kept across calls and only re-pointed. A reference from getNativeReader
    // therefore stays usable after initialize.
    if (m_fromDiskReader == null)
      m_fromDiskReader = new NativeInputStreamReader(m_fromDiskInputStream, m_encoding);
    else
    {
      m_fromDiskReader.setEncoding(m_encoding);
      m_fromDiskReader.setNativeInputStream(m_fromDiskInputStream);
    }
  }
  
  /**
   * Returns the text data encoding approach used for this field type.
   */
  public String getEncoding()
  {  
    return m_encoding;
  }
  
  /**
   * @return the NativeOutputWriter that can be used to
   * writeString, etc to disk 
   */
  public NativeOutputStreamWriter getNativeWriter()
  {
    return m_toDiskWriter;
  }
  
  /**
   * @return the RandomAccessOutputStreamDecorator so 
   * that bytes can be written to disk.
   */
  public RandomAccessOutputStreamDecorator getOutputStream()
  {
    return m_toDiskOutputStream;
  }
  
  /**
   * Returns the NativeInputReader used to 
   * to read information from disk.
   * @return the NativeInputReader class. 
   */ 
  public NativeInputStreamReader getNativeReader()
  {
    return m_fromDiskReader;
  }
 
 
  /**
   * Returns the NativeInputStream that wraps
   * the field passed in to the constructor of this class.
   * @return the NativeFieldInput stream for the field
   */
  public NativeFieldInputStream getInputStream()
  {
    return m_fromDiskInputStream;
  }
  
  /**
   * Closes any opened streams/readers/writers
   * @throws IOException if there is an Exception
   * closing the streams/readers/writers etc
   */
  public void close() throws IOException
  {
    // Only the reader and writer are closed here; the streams are not closed directly.
    if (m_fromDiskReader != null)
      m_fromDiskReader.close();
    if (m_toDiskWriter != null)
      m_toDiskWriter.close();
  }
 
}
