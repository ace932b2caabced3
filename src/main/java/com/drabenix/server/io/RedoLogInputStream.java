/*
 * Reads through a delegate stream and copies every byte it returns into an in-memory buffer, so
 * getBytes() returns everything read so far. All three read methods record what they return, so a
 * skip through InputStream's default implementation, which reads via read(byte[], int, int), is
 * recorded too.
 */
package com.drabenix.server.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class RedoLogInputStream extends InputStream
{
	private InputStream         m_delegateInputStream;

	private ByteArrayOutputStream m_byteArrayOutputStream;
	
	public RedoLogInputStream(InputStream delegateInputStream)
	{
		m_delegateInputStream = delegateInputStream;		
		m_byteArrayOutputStream = new ByteArrayOutputStream();
	}
	
	public int read(final byte[] buffer) throws IOException 
	{
		final int readLength = m_delegateInputStream.read(buffer);
		
		// Nothing is copied at end of stream (-1). A read of 0 bytes copies nothing.
		if (readLength != -1) m_byteArrayOutputStream.write(buffer, 0, readLength);
		
		return readLength;
	}

	public int read(final byte[] buffer, final int start, final int length) throws IOException 
	{
		final int readLength = m_delegateInputStream.read(buffer, start, length);
		
		// Copies from the caller's start offset, because only buffer[start, start + readLength)
		// holds the new bytes.
		if (readLength != -1) m_byteArrayOutputStream.write(buffer, start, readLength);
		
		return readLength;
	}

	public int read() throws IOException 
	{
		final int nextInt = m_delegateInputStream.read();
		
		if (nextInt != -1) m_byteArrayOutputStream.write(nextInt);
		
		return nextInt;
	}
	
	/**
	 * Closes only the delegate, so getBytes still works after close.
	 */
	public void close() throws IOException 
	{
		// Note that we don't close the m_byteArrayOutputStream
		//
		m_delegateInputStream.close();
	}

	public byte[] getBytes()
	{
		return m_byteArrayOutputStream.toByteArray();
	}
	
	/**
	 * Closing a ByteArrayOutputStream does not discard its contents, so getBytes still returns the
	 * recorded bytes after this call.
	 */
	public void cleanup() throws IOException
	{
		m_byteArrayOutputStream.flush();
		m_byteArrayOutputStream.close();		
	}
}
