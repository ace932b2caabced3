package com.drabenix.xquery.io;

import com.drabenix.error.TLException;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.NodeId;

/**
 * Node-by-node reading of a sequence: each call writes the next node to the output.
 */
public interface NodeIterator {
	/** Writes the next node to the output; false at the end. */
	boolean nextNode(OutputSequence output) throws TLException;

	/** The id of the node last written. */
	NodeId getPosition() throws TLException;

	/** Starts again from the first node. */
	void resetSequence() throws TLException;
}
