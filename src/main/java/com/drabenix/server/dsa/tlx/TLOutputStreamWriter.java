package com.drabenix.server.dsa.tlx;

import com.drabenix.server.io.CharToByteOutputStreamWriter;
import com.drabenix.xquery.QueryRuntime;

import java.io.OutputStream;

// NOTE: this class serves to be able to pass around the reference to
// a replaceable output stream.  This allows us to change the output stream that is
// being referenced by a writer, without having to allocate a new writer.
// This is useful for the object cache when we are reusing things.

public class TLOutputStreamWriter extends CharToByteOutputStreamWriter
{
	//=================================================================
	// Fields
	private final ReplaceableOutputStream m_outputStream;

	//=================================================================
	// Constructors
	/**
	 * Constructs an OutputStreamWriter that will write data to the given
	 * replaceable output stream using the given encoding.
	 */
	private TLOutputStreamWriter(QueryRuntime queryRuntime,
									ReplaceableOutputStream outputStream, String encoding)
	{
		// The same ReplaceableOutputStream goes to the superclass and into m_outputStream.
		// Swapping its delegate redirects everything the superclass writes.
		super(queryRuntime, outputStream, encoding);

		m_outputStream = outputStream;
	}

	public TLOutputStreamWriter(QueryRuntime queryRuntime, String encoding)
	{
		// The new stream has no delegate yet, so setOutputStream must be called before any write.
		this(queryRuntime, new ReplaceableOutputStream(), encoding);
	}

	//=================================================================
	// Public Methods
	public void setOutputStream(OutputStream outputStream)
	{
		m_outputStream.setOutputStream(outputStream);
	}

} // TLOutputStreamWriter
