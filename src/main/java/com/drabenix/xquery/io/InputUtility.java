package com.drabenix.xquery.io;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

/**
 * Helpers for reading sequences outside a query.
 */
public final class InputUtility {
	private InputUtility() {}

	/** Opens the sequence for reading (start), leaving it before its first item, and returns it. */
	public static InputSequence setupForRead(InputSequence sequence) throws TLException {
		return setupForRead(sequence, false);
	}

	/**
	 * Opens the sequence; iterated says whether it will be read node by node. A native sequence is
	 * first created to navigate all nodes with every meta node included, as
	 * TLSAdministrative.getGroupsQueriable opens one.
	 */
	public static InputSequence setupForRead(InputSequence sequence, boolean iterated) throws TLException {
		create(sequence, iterated);
		sequence.start();
		return sequence;
	}

	/** Creates the sequence as setupForRead does, without starting it (restrictions may follow). */
	public static InputSequence create(InputSequence sequence, boolean iterated) throws TLException {
		if (sequence instanceof Iterable)
			((Iterable)sequence).useIteration(iterated);
		sequence.create(null, 3, 0, false);
		sequence.includeMetaNode(0, 0);
		return sequence;
	}

	/** Stores the whole sequence into the output and completes it. */
	public static void read(InputSequence sequence, OutputSequence output) throws TLException {
		read(sequence, output, true);
	}

	/**
	 * Reads a sequence just loaded: opens it (setupForRead), stores each of its items into the
	 * output (storeAll on each item), completes the output when complete is true, and ends the
	 * sequence.
	 */
	public static void read(InputSequence sequence, OutputSequence output, boolean complete) throws TLException {
		try {
			setupForRead(sequence);
			while (sequence.next())
				sequence.storeAll(output, 0);
			if (complete)
				output.setComplete();
		}
		finally {
			sequence.end();
		}
	}

	/** The resource of a URI as a byte stream. */
	public static InputStream read(QueryRuntime runtime, CharArrayReference uri) throws TLException {
		try {
			return runtime.read(uri);
		}
		catch (IOException e) {
			throw QueryIOException.streamError(e);
		}
	}

	/** Stores the named documents of a collection (all when names is null) into the output. */
	public static void read(QueryRuntime runtime, CharArrayReference collectionUri, Iterator<CharArrayReference> names,
		OutputSequence output, boolean complete) throws TLException {
		try {
			if (names == null)
				runtime.read(collectionUri, output);
			else
				runtime.read(collectionUri, names, output);
			if (complete)
				output.setComplete();
		}
		catch (IOException e) {
			throw QueryIOException.streamError(e);
		}
	}
}
