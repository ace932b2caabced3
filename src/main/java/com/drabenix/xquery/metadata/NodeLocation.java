package com.drabenix.xquery.metadata;

import com.drabenix.util.ByteArrayReference;

/**
 * Where a node (or token) was found in its document, in a serialized form whose meaning the id
 * tells (a character offset in the stream, a node ordinal...).
 */
public interface NodeLocation {
	/** The kind of location. */
	int getId();

	/** The location's bytes. */
	ByteArrayReference getLocation();

	/** Takes the location from the bytes (copied). */
	void setLocation(ByteArrayReference location);

	NodeLocation copy();
}
