/*
 * Reads back the bytes a paired PipeOutputStream collects, with the mode fixed at construction
 * from that stream. In asynchronous mode each read blocks on the shared ConcurrentReadWriteBuffer
 * and any failure is wrapped as an IOException. In synchronous mode it takes a copy of everything
 * written so far and serves bytes from it, asking for a new copy only after the current one is
 * used up.
 */
package com.drabenix.server.database.filters;

import com.drabenix.util.SystemConstants;

import java.io.IOException;
import java.io.InputStream;

public class PipeInputStream
  extends InputStream
  implements SystemConstants
{
  private final static int MASKER = 0xff;
  private PipeOutputStream m_pipeOutputStream;
  private byte[] m_buffer;
  /**
   * Index of the next byte to serve from the current synchronous copy; it is never reset, because
   * each new copy again starts with all earlier bytes.
   */
  private int    m_bufferPos;
  
  private boolean m_isAsynchronous;
  private ConcurrentReadWriteBuffer m_asyncBuffer;
  
  private Filter m_filter;
  
  public PipeInputStream( PipeOutputStream out )
  {
    m_pipeOutputStream = out;
    m_bufferPos = 0;
    m_isAsynchronous = out.isRunningAsynchronous();
    m_asyncBuffer = out.getSharedAsynchronousBuffer();
  }
  
  public int read()
    throws IOException
  {
    int ret = -1;
    if( m_isAsynchronous )
    {
      try
      {
        ret = m_asyncBuffer.read();
      }
      catch(Exception e)
      {
        IOException ioe = new IOException( "Unable to read from internal buffer." );
        ioe.initCause( e );
        throw ioe;
      }
    }
    else
    {
      // A new copy holds all output from the start; e.g. after 10 bytes are served and 5 more are
      // written, the copy is 15 long and reading resumes at index 10.
      if( m_buffer == null || m_buffer.length <= m_bufferPos )
      {
        m_buffer = m_pipeOutputStream.getSharedSynchronousBuffer();
      }
      // The new copy did not grow, so there is nothing more to read right now.
      if( m_bufferPos == m_buffer.length )
      {
        ret = -1;
      }
      else
      {
        ret = m_buffer[ m_bufferPos++ ] & MASKER;
      }
    }
    return ret;
  }
  
  public int read( byte[] bytes )
    throws IOException
  {
    return read( bytes, 0, bytes.length );
  }
  
  public int read( byte[] buffer, int start, int length )
    throws IOException
  {
    int ret = -1;
    int bytesToRead = 0;
    if( m_isAsynchronous )
    {
      try
      {
        ret = m_asyncBuffer.read( buffer, start, length );
      }
      catch(Exception e)
      {
        IOException ioe = new IOException( "Unable to read from internal buffer." );
        ioe.initCause( e );
        throw ioe;
      }
    }
    else
    {
      if( m_buffer == null || m_buffer.length <= m_bufferPos )
      {
        m_buffer = m_pipeOutputStream.getSharedSynchronousBuffer();
      }
      // Clamps the request to the bytes left in the copy; e.g. 15 bytes, position 10 and a request
      // of 8 copy 5.
      if( m_buffer.length - m_bufferPos < length )
      {
        bytesToRead = m_buffer.length - m_bufferPos;
      }
      else
      {
        bytesToRead = length;
      }
      if( m_bufferPos == m_buffer.length )
      {
        return -1;
      }
      else
      {
        System.arraycopy( m_buffer, m_bufferPos, buffer, start, bytesToRead );
        m_bufferPos += bytesToRead;
      }
      ret = bytesToRead;
    }
    return ret;
  }
  
  public void setFilterToJoin( Filter filter )
  {
    m_filter = filter;
  }
  
  public final boolean isRunningAsynchronous()
  {
    return m_isAsynchronous;
  }
  
  public void close()
    throws IOException
  {
    // Closing the reading side stops a writer that is blocked on a full buffer.
    if( m_isAsynchronous ) 
    {
      m_asyncBuffer.closeForReading();
    }
  }
}
