/*
 * Bounded circular byte buffer that hands data from a writing thread to a reading thread, with
 * every method synchronized on the instance. Bytes go in at the write pointer and come out at the
 * read pointer, both wrapping at the array end. Writers wait() while the buffer is full and
 * readers wait() while it is empty, and each side calls notifyAll() when its step may unblock the
 * other. closeForWriting() lets readers drain what is left and then get END_OF_STREAM, and
 * closeForReading() makes a blocked writer give up.
 */
package com.drabenix.server.database.filters;

public class ConcurrentReadWriteBuffer
{
  public static final int END_OF_STREAM = -1;
  
  private byte[] m_buffer;
  private int    m_readPointer;
  private int    m_writePointer;
  /**
   * Equal pointers can mean either empty or full, and this flag tells the two apart.
   */
  private boolean m_bufferIsEmpty;
  private boolean m_closedForWriting;
  private boolean m_closedForReading;
  private final byte[] m_singleByteArray;
  /**
   * Turns a signed byte into 0..255 so that a data byte never collides with END_OF_STREAM.
   */
  private static final int SINGLE_BYTE_DATA_MASK = 0xff;
  
  public ConcurrentReadWriteBuffer(int bufferSize)
  {
    if ( bufferSize <= 0 )
    {
      throw new IllegalArgumentException( "Buffer size must be positive." );
    }
    m_buffer = new byte[ bufferSize ];
    m_readPointer = 0;
    m_writePointer = 0;
    m_closedForWriting = false;
    m_bufferIsEmpty = true;
    m_singleByteArray = new byte[ 1 ];
  }
  
  public synchronized int write( byte[] items, int startpos, int numItems )
    throws InterruptedException
  {
    if( m_closedForWriting )
    {
      return END_OF_STREAM;
    }
    int i = startpos;
    int remaining = numItems;
    int copySize;
    while( remaining > 0 && !m_closedForReading)
    {
      // Free space runs from the write pointer to the array end; e.g. size 8, read 2, write 5 lets
      // up to 3 bytes go to indices 5..7, after which the write pointer wraps to 0.
      if( m_readPointer < m_writePointer || (m_readPointer == m_writePointer && m_bufferIsEmpty))
      {
        copySize = Math.min( remaining, m_buffer.length - m_writePointer );
        System.arraycopy( items, i, m_buffer, m_writePointer, copySize );
        i += copySize;
        remaining -= copySize;
        m_writePointer += copySize;
        if( m_writePointer >= m_buffer.length )
        {
          m_writePointer = 0;
        }
        // Readers may be waiting on an empty buffer, so wake them once data arrives.
        if( m_bufferIsEmpty )
        {
          m_bufferIsEmpty = false;
          notifyAll();
        }
      }
      else if( m_readPointer > m_writePointer )
      {
        // Free space lies between the write and read pointers, and filling it exactly leaves the
        // pointers equal with the empty flag false, which marks the buffer full.
        copySize = Math.min( remaining, m_readPointer - m_writePointer );
        if( copySize > 0 )
        {
          System.arraycopy( items, i, m_buffer, m_writePointer, copySize );
          i += copySize;
          remaining -= copySize;
          m_writePointer += copySize;
          m_bufferIsEmpty = false;
        }
      }
      else /* buffer is full; wait for a reader */
      {
        // Pointers are equal and the buffer is not empty, so it is full; a reader's notifyAll or
        // closeForReading wakes this loop.
        wait();
      }
    }
    return numItems;
  }
  
  public synchronized int read( byte[] items, int startpos, int numItems )
    throws InterruptedException
  {
    int i = startpos;
    int remaining = numItems;
    int copySize;
    boolean bufferWasFull;
    while( remaining > 0 )
    {
      if( m_readPointer < m_writePointer )
      {
        // Unread data is one contiguous run from the read pointer up to the write pointer.
        copySize = Math.min( remaining, m_writePointer - m_readPointer );
        System.arraycopy( m_buffer, m_readPointer, items, i, copySize );
        i += copySize;
        remaining -= copySize;
        m_readPointer += copySize;
        if( m_readPointer == m_writePointer )
        {
          m_bufferIsEmpty = true;
        }
        if( remaining > 0 )
        {
          // Once the writer has closed, no more data will come, so return the partial count
          // instead of waiting.
          if( m_closedForWriting )
          {
            return i - startpos;
          }
          wait();
        }
      } 
      else if( m_readPointer <= m_writePointer && 
               (m_readPointer != m_writePointer || m_bufferIsEmpty) ) // we have an empty buffer; wait()
      {
        // The buffer is empty: return what was read so far, END_OF_STREAM if nothing was, or wait
        // for data.
        if( m_closedForWriting )
        {
          if( (i - startpos) > 0 )
          {
            return i - startpos;
          }
          else
          {
            return END_OF_STREAM;
          }
        }
        wait();
      }
      else /* ( m_readPointer > m_writePointer ) or buffer is full */
      {
        // Taken before copying because afterwards the pointers no longer show the buffer was full,
        // and only in that case can a writer be waiting.
        bufferWasFull = (m_readPointer == m_writePointer) && !m_bufferIsEmpty;
        // Unread data runs to the array end and wraps; e.g. size 8, read 6, write 2 copies indices
        // 6 and 7, then the read pointer wraps to 0 and the loop goes on.
        copySize = Math.min( remaining, m_buffer.length - m_readPointer );
        if( copySize > 0 )
        {
          System.arraycopy( m_buffer, m_readPointer, items, i, copySize );
          i += copySize;
          remaining -= copySize;
          m_readPointer += copySize;
        }
        if( m_readPointer >= m_buffer.length )
        {
          m_readPointer = 0;
          if( m_readPointer == m_writePointer )
          {
            m_bufferIsEmpty = true;
          }
        }
        if( bufferWasFull )
        {
          notifyAll();
        }
      }
    }
    return i - startpos;
  }
  
  public synchronized int read()
    throws InterruptedException
  {
    int bytesRead;
    do
    {
      // Repeats while a call returns 0, so the result is either a byte or END_OF_STREAM.
      bytesRead = read( m_singleByteArray, 0, 1 );
    } while( bytesRead == 0);
    if( bytesRead == END_OF_STREAM )
    {
      return END_OF_STREAM;
    }
    return m_singleByteArray[ 0 ] & SINGLE_BYTE_DATA_MASK;
  }
  
  public synchronized int write( int data )
    throws InterruptedException
  {
    int bytesWritten;
    // Only the low 8 bits of the int are stored.
    m_singleByteArray[ 0 ] = ( byte )data;
    do
    {
      bytesWritten = write( m_singleByteArray, 0, 1 );
    } while( bytesWritten == 0);
    return bytesWritten;
  }
  
  public synchronized void closeForWriting()
  {
    m_closedForWriting = true;
    // Wakes readers blocked on an empty buffer so they can see the end of the stream.
    this.notifyAll();
  }
  
  public synchronized boolean isClosedForWriting()
  {
    return m_closedForWriting;
  }
  
  public synchronized void closeForReading()
  {
    m_closedForReading = true;
    // Wakes a writer blocked on a full buffer so its loop can exit.
    notifyAll();
  }
  
  public synchronized boolean isClosedForReading()
  {
    return m_closedForReading;
  }
}
