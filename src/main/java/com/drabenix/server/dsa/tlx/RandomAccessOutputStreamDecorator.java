package com.drabenix.server.dsa.tlx;

import java.io.IOException;

/**
 * Decorates a random access output stream and keeps track of the
 * number of bytes written through it.
 */

public class RandomAccessOutputStreamDecorator
	extends RandomAccessOutputStream
{

	//=================================================================
	// Fields
	private final RandomAccessOutputStream m_delegateOutputStream;
	/**
	 * Count of bytes written through this decorator, changed only by writes and setOffset.
	 */
	private int m_currentOffsetI;

	//=================================================================
	// Constructors
	/**
	 * This class cannot be constructed without a delegate stream.
	 *
	 * @param delegateOutputStream	The stream to which operations on this offset
	 * 								stream are delegated.
	 */
	public RandomAccessOutputStreamDecorator(RandomAccessOutputStream delegateOutputStream)
	{
		m_delegateOutputStream = delegateOutputStream;
		m_currentOffsetI = 0;
	}

	//=================================================================
	// Public Methods
	// RANDOM ACCESS
	public void position(int offsetI) throws IOException
	{
		// With assertions on, a negative offset raises AssertionError; with them off, it raises
		// IOException.
		assert(offsetI >= 0);
		if (offsetI < 0)
		{
			String message =
				"Error in repositioning the pointer of the output stream. "+
				"The position has to be a positive number";
			throw new IOException(message);
		}
		// Only the delegate moves; m_currentOffsetI is left unchanged.
		m_delegateOutputStream.position(offsetI);
	}

	public int getOffset()
	{
		return m_currentOffsetI;
	}

	public void setOffset(int offsetI)
	{
		// Rejects 0 and negatives only when assertions are enabled; otherwise any value is stored.
		assert(offsetI > 0);
		m_currentOffsetI = offsetI;
	}

	// WRITING
	public void write(byte[] buf) throws IOException
	{
		m_delegateOutputStream.write(buf);
		// The count grows only after the delegate write returns, so a write that throws leaves the
		// offset unchanged.
		m_currentOffsetI += buf.length;
	}

	public void write(byte[] buf, int offsetI, int len) throws IOException
	{
		m_delegateOutputStream.write(buf, offsetI, len);
		// Adds len, not offsetI: write(buf, 4, 10) advances the offset by 10.
		m_currentOffsetI += len;
	}

	public void write(int b) throws IOException
	{
		m_delegateOutputStream.write(b);
		++m_currentOffsetI;
	}

} // RandomAccessOutputStreamDecorator
