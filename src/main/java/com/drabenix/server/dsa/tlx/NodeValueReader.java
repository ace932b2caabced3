/*
 * Streams the characters of one user data field value out of a NativeInputStreamReader, following
 * the value across entries as its NodeValueHeader reports them. initialize must run before any
 * read: it binds the header to the reader's backing stream and moves the reader to the starting
 * offset. Each read draws on a running count of characters left in the current entry. When that
 * count runs out, the read asks the header whether the data spans another entry and how large it
 * is. resetState clears the header and the count so the object can be reused for another value.
 */
package com.drabenix.server.dsa.tlx;

import com.drabenix.server.dsa.tlx.fieldtypes.fieldheaders.Header;

import java.io.IOException;
import java.io.Reader;

/**
 * Reads user data field values from a NativeReader.
 */

public class NodeValueReader extends Reader
{

	//=================================================================
	// Fields
	private NativeInputStreamReader		m_backingReader;
	private NodeValueHeader				m_nodeValueHeader;
	private int m_charactersAvailable;

	//=================================================================
	// No Argument Constructor
	public NodeValueReader()
	{
		m_nodeValueHeader = new NodeValueHeader();
		m_charactersAvailable = 0;
	}

	//=================================================================
	// Public Methods
	public void initialize(NativeInputStreamReader backingReader, Header header,
							int startingFileOffsetI)
	{
		m_nodeValueHeader.initialize(backingReader.getBackingInputStream(), header);

		m_backingReader = backingReader;

		m_backingReader.position(startingFileOffsetI);
	}

	public int read() throws IOException
	{
		//
		// -optimization, since we have single character fields we don't need to
		// worry about starting/ending in the middle of a character by accessing
		// a character at a time
		//
		if (m_charactersAvailable <= 0) {
			if (!m_nodeValueHeader.userDataSpansAnotherEntry())	{
				return -1;
			}
			// The header reports bytes, halved here into characters, so a header giving 10 bytes
			// allows 5 single-character reads before the header is consulted again.
			m_charactersAvailable = m_nodeValueHeader.retrieveAvailableBytesFromHeaderInfo() / 2;
		}
		
		int result = m_backingReader.read();
		if (result != -1)
		{
			--m_charactersAvailable;
		}
		return result;
	}
	public int read(char[] buf, int offset, int length) throws IOException
	{
		if (m_charactersAvailable <= 0)
		{
			if (!m_nodeValueHeader.userDataSpansAnotherEntry())
			{
				return -1;
			}
			m_charactersAvailable = m_nodeValueHeader.retrieveAvailableBytesFromHeaderInfo() / 2;
		}

		// The first read is capped at what the current entry still holds; any remainder is fetched
		// from later entries below.
		int numberToRead = Math.min(length, m_charactersAvailable);

		int numberRead = m_backingReader.read(buf, offset, numberToRead);
		m_charactersAvailable -= numberRead;

		// Keeps pulling in further entries until the request is filled, so the count returned
		// falls short of length only when the header reports no further entry.
		while (numberRead < length)
		{
			if (!m_nodeValueHeader.userDataSpansAnotherEntry())
			{
				break;
			}

			m_charactersAvailable =
				m_nodeValueHeader.retrieveAvailableBytesFromHeaderInfo() / 2;

			numberToRead = Math.min(length - numberRead, m_charactersAvailable);
			int currentRead =
				m_backingReader.read(buf, offset + numberRead, numberToRead);
			numberRead += currentRead;
			m_charactersAvailable -= currentRead;
		
		}		
		return numberRead;
	}

	public void resetState()
	{
		m_nodeValueHeader.resetState();
		m_charactersAvailable = 0;
	}

	public void close() throws IOException
	{
		m_backingReader.close();
	}

} // NodeValueReader
