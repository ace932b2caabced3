package com.drabenix.xquery.streaming;

import com.drabenix.error.TLException;
import com.drabenix.xquery.metadata.NodeLocation;

/**
 * Reads the locations of the nodes of a stream one after the other; the id tells the kind of
 * location (metadata.location).
 */
public interface LocationModel {
	int getId();

	/** When the model was made. */
	long getTimestamp();

	/** The next location, or null at the end. */
	NodeLocation next() throws TLException;

	/** Starts again from the first location. */
	void reset() throws TLException;
}
