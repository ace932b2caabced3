/*
 * Collects written bytes for a paired PipeInputStream. In asynchronous mode bytes go into a 16 KiB
 * ConcurrentReadWriteBuffer, so writes block while it is full until the reader drains it. close()
 * marks the end of data, waits for the linked filter and rethrows any error the filter recorded as
 * an IOException. In synchronous mode bytes collect in a growing in-memory buffer that the reader
 * copies out. The encoding falls back to UTF-16 when none or an unsupported one is given.
 */
package com.drabenix.server.database.filters;

import com.drabenix.error.TLException;
import com.drabenix.server.jni.JConstants;
import com.drabenix.util.SystemConstants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class PipeOutputStream
  extends OutputStream
  implements SystemConstants
{
  private static final int DEFAULT_SIZE = 16 * 1024;
  private String m_streamEncoding;
  private boolean m_closed;
  private boolean m_isAsynchronous;
  
  private ByteArrayOutputStream m_synchBuffer;
  private ConcurrentReadWriteBuffer m_asynchBuffer;
  
  private Filter m_filter;
  
  
  public PipeOutputStream( boolean isAsynchronous )
  {
    this( null, isAsynchronous );
  }
  
  public PipeOutputStream( String encoding, boolean isAsynchronous )
  {
    m_isAsynchronous = isAsynchronous;
    m_closed = false;
    setEncoding( encoding );
    if( m_isAsynchronous )
    {
      m_asynchBuffer = new ConcurrentReadWriteBuffer( DEFAULT_SIZE );
    }
    else
    {
      m_synchBuffer = new ByteArrayOutputStream();
    }
  }
  
  public void setFilterToJoin( Filter filter )
  {
    m_filter = filter;
  }

  public void write( byte[] buf )
    throws IOException
  {
    write( buf, 0, buf.length );
  }
  
  public void write( byte[] buf, int off, int length )
    throws IOException
  {
    if( m_isAsynchronous )
    {
      try
      {
        // Interruption and other failures become IOException, the only checked exception
        // OutputStream.write declares.
        m_asynchBuffer.write( buf, off, length );
      }
      catch(Exception e)
      {
        IOException ioe = new IOException( "Unable to write data to internal buffer" );
        ioe.initCause( e );
        throw ioe;
      }
    }
    else
    {
      // Shares this monitor with getSharedSynchronousBuffer so a copy never sees a write half
      // done.
      synchronized(this)
      {
        m_synchBuffer.write( buf, off, length );
      }
    }
  }
  
  public void write( int i )
    throws IOException
  {
    if( m_isAsynchronous )
    {
      try
      {
        m_asynchBuffer.write( i );
      }
      catch(Exception e)
      {
        IOException ioe = new IOException( "Unable to write data to internal buffer" );
        ioe.initCause( e );
        throw ioe;
      }
    }
    else
    {
      synchronized(this)
      {
        m_synchBuffer.write( i );
      }
    }
  }
  
  public void close()
    throws IOException
  {
    m_closed = true;
    if( m_isAsynchronous )
    {
      // Signals end of data before joining, so a reader blocked on the buffer wakes and sees the
      // end of the stream instead of waiting for ever.
      m_asynchBuffer.closeForWriting();
      if( m_filter != null )
      {
        try
        {
          m_filter.join();
        }
        catch(InterruptedException e)
        {
          IOException ioe = new IOException( "PipeOutputStream.close(). failed to join filter." );
          ioe.initCause( e );
          throw ioe;
        }
        // The filter's recorded error is raised only after its thread has finished.
        checkAndRethrowFilterExceptions( m_filter );
      }
    }
    else
    {
      m_synchBuffer.close();
    }
  }
  
  private void checkAndRethrowFilterExceptions( Filter filter )
    throws IOException
  {
    IOException ioe;
    TLException tle = filter.getTLException();
    if( tle != null )
    {
      ioe = new IOException( tle.getMessage() );
      ioe.initCause( tle );
      throw ioe;
    }
  }
  
  public final boolean isRunningAsynchronous()
  {
    return m_isAsynchronous;
  }
  
  public final String getEncoding()
  {
    return m_streamEncoding;
  }
  
  private final void setEncoding( String encoding )
  {
    // A null or empty name falls back to UTF-16.
    if((null == encoding) || (encoding.length() < 1)) 
    {
      m_streamEncoding = "UTF-16";
    }
    else if(JConstants.isSupportedEncoding(encoding)) 
    {
      m_streamEncoding = encoding;
    }
    else
    {
      m_streamEncoding = "UTF-16";
    }
  }
  
  public synchronized boolean isClosed()
  {
    return m_closed;
  }
  
  /**
   * Package-private access lets the paired PipeInputStream read from this same buffer.
   */
  ConcurrentReadWriteBuffer getSharedAsynchronousBuffer()
  {
    return m_asynchBuffer;
  }
  
  byte[] getSharedSynchronousBuffer()
  {
    synchronized(this)
    {
      // Returns a copy of every byte written so far, not only bytes added since the last call.
      return m_synchBuffer.toByteArray();
    }
  }
}
