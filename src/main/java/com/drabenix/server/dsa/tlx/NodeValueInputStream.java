package com.drabenix.server.dsa.tlx;

import com.drabenix.server.dsa.tlx.fieldtypes.fieldheaders.Header;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads one node value, limiting reads to the content length given by its entry header. Call
 * initialize(), and resetState() before reusing the stream.
 */
public class NodeValueInputStream extends InputStream
{
  private NativeFieldInputStream m_backingStream;
  private int                    m_availableBytes;
  private NodeValueHeader        m_nodeValueHeader;

  public NodeValueInputStream()
  {
    m_nodeValueHeader = new NodeValueHeader();
    m_availableBytes  = 0;
  }

  public synchronized void initialize( NativeFieldInputStream backingStream,
                                       Header                 userEntryHeader,
                                       int                    entryOffset )
  {
    m_backingStream = backingStream;
    // The stream is moved to the entry before the header object receives it, so the header is read
    // from entryOffset.
    m_backingStream.position( entryOffset );
    m_nodeValueHeader.initialize( m_backingStream, userEntryHeader );
  }

  @Override
  public int read() throws IOException
  {
    // The first read consumes the header. After the counted bytes are used up, -1 is returned.
    if ( m_availableBytes <= 0 )
    {
      if ( m_nodeValueHeader.userDataSpansAnotherEntry() )
      {
        m_availableBytes = m_nodeValueHeader.retrieveAvailableBytesFromHeaderInfo();
      }
      else
      {
        return -1;
      }
    }

    // NativeFieldInputStream's single-byte read asserts and returns -1, so this path gives -1
    // without consuming data.
    int value = m_backingStream.read();
    if ( value != -1 )
    {
      m_availableBytes--;
    }
    return(value);
  }

  @Override
  public int read( byte b[], int off, int len ) throws IOException
  {
    // If the stream has no more content for this node's value, then we return -1
    if ( m_availableBytes <= 0 )
    {
      if ( m_nodeValueHeader.userDataSpansAnotherEntry() )
      {
        m_availableBytes = m_nodeValueHeader.retrieveAvailableBytesFromHeaderInfo();
      }
      else
      {
        return(-1);
      }
    }

    // Example: with len 100 and 40 bytes left, 40 bytes are read here. The loop below then finds
    // the header already read and returns 40.
    int readBytes = Math.min( len, m_availableBytes );
    int read      = m_backingStream.read(b, off, readBytes);
    m_availableBytes -= read;

    // If we're here, we need to keep reading beyond this entry.
    // This of course relies on the fact that m_availableBytes <= len
    // at this point and if that is false, then the above condition
    // would have been false and the code below wouldn't be executed.
    while ( read < len )
    {
      if ( m_nodeValueHeader.userDataSpansAnotherEntry() )
      {
        m_availableBytes = m_nodeValueHeader.retrieveAvailableBytesFromHeaderInfo();
      }
      else
      {
        return(read);
      }

      readBytes = Math.min( len-read, m_availableBytes );
      int later_read  = m_backingStream.read(b, off+read, readBytes);
      read            += later_read;
      m_availableBytes -= later_read;
    }

    return(read);
  }

  public void resetState()
  {
    m_nodeValueHeader.resetState();
    // Lets the next read consume a fresh header.
    m_availableBytes = 0;
  }

  @Override
  public void close() throws IOException
  {
    m_backingStream.close();
  }
}
