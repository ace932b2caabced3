package com.drabenix.server.dsa.tlx;

import com.drabenix.server.io.CharToByteOutputStreamWriter;
import com.drabenix.xquery.QueryRuntime;

import java.io.OutputStream;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/** Class to wrap getting the right encoded OutputStreamWriter.  This allows
 * requestors to get a writer by encoding, and receive one which is already
 * allocated and can be written to using that encoding.  (At least for
 * UTF-16LE and UTF-16BE)
 */

public class OutputStreamWriterCache
{

	//=================================================================
	// Fields
	private static final Map<String, Stack<CharToByteOutputStreamWriter>>
		ENCODING_TO_STACK = new HashMap<String, Stack<CharToByteOutputStreamWriter>>();

	//=================================================================
	// No Argument Constructor
	private OutputStreamWriterCache()
	{
		// Does nothing
	}

	//=================================================================
	// Public Methods
	/**
	 * Returns an output stream writer that writes out output of the given
	 * encoding
	 */
	// SYNCHRONIZED
	public static synchronized CharToByteOutputStreamWriter getOutputStreamWriter(
		QueryRuntime runtime, OutputStream outputStream, String encoding)
	{
		// One stack per encoding name, so a pooled writer is only handed out for the encoding it
		// was released under.
		Stack<CharToByteOutputStreamWriter> stack = getStack(encoding);
		CharToByteOutputStreamWriter outputStreamWriter  = null;
		try
		{
			// The most recently released writer is reused first. The pool has no size limit.
			outputStreamWriter = stack.pop();
		}
		catch (EmptyStackException e)
		{
			// Only a new writer takes this runtime. A reused writer keeps the runtime it was
			// created with.
			outputStreamWriter = new TLOutputStreamWriter(runtime, encoding);
		}
		((TLOutputStreamWriter)outputStreamWriter).setOutputStream(outputStream);
		return outputStreamWriter;
	}

	//=================================================================
	// Class Methods
	/**
	 * Returns the stack from which output stream writer, which handle the
	 * given encoding, are retrieved.
	 */
	private static Stack<CharToByteOutputStreamWriter> getStack(String encoding)
	{
		// Uses a plain HashMap. It is only reached through the synchronized methods, which
		// serialize all access on the class lock.
		Stack<CharToByteOutputStreamWriter> stack =
			ENCODING_TO_STACK.get(encoding);
		if (stack == null)
		{
			stack = new Stack<CharToByteOutputStreamWriter>();
			ENCODING_TO_STACK.put(encoding, stack);
		}
		return stack;
	}

	// SYNCHRONIZED
	public static synchronized void release(CharToByteOutputStreamWriter outputStreamWriter, String encoding)
	{
		// Callers must pass the encoding the writer was created for; otherwise it is pooled under
		// the wrong key. Only TLOutputStreamWriter instances pass the cast.
		Stack<CharToByteOutputStreamWriter> stack = getStack(encoding);
		((TLOutputStreamWriter)outputStreamWriter).setOutputStream(null);
		// The caller's stream is detached first, so the pooled writer keeps no reference to it.
		stack.push(outputStreamWriter);
	}

} // OutputStreamWriterCache
