package com.drabenix.server.dsa.tlx;

import java.io.IOException;
import java.io.OutputStream;

// NOTE: this class serves to be able to pass around the reference to
// an output stream.  This allows us to change the output stream that is
// being written to by a writer, without having to allocate a new writer.
// This is useful for the object cache when we are reusing things.

public class ReplaceableOutputStream extends OutputStream
{
	//=================================================================
	// Fields
	private OutputStream m_delegatingOutputStream;

	//=================================================================
	// No Argument Constructor
	public ReplaceableOutputStream()
	{
		// Does nothing
	}

	//=================================================================
	// Public Methods
	public void setOutputStream(OutputStream outputStream)
	{
		// Null is allowed here, as the writer cache does on release. Any later write then throws
		// NullPointerException.
		m_delegatingOutputStream = outputStream;
	}

	public void write(byte[] buf) throws IOException
	{
		// flush and close are not overridden, so the OutputStream defaults apply and never reach
		// the delegate.
		m_delegatingOutputStream.write(buf);
	}

	public void write(byte[] buf, int offset, int len) throws IOException
	{
		m_delegatingOutputStream.write(buf, offset, len);
	}

	public void write(int b) throws IOException
	{
		m_delegatingOutputStream.write(b);
	}

} // ReplaceableOutputStream
