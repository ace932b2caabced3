package com.drabenix.server.dsa.tlx;

import java.io.IOException;
import java.io.OutputStream;

/** An abstract superclass to be used for all the random access output streams.
 */

public abstract class RandomAccessOutputStream extends OutputStream
{
	//=================================================================
	// No Argument Constructor
	public RandomAccessOutputStream()
	{
		// Does nothing
	}

	//=================================================================
	// Public Methods
	public abstract void position(int offset) throws IOException;

	/**
	 * position moves where the next byte is written. getOffset and setOffset read and set the
	 * offset value the implementation keeps.
	 */
	public abstract int getOffset();

	public abstract void setOffset(int m_offsetI);
} // RandomAccessOutputStream
