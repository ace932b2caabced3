package com.drabenix.xquery.dom;

import com.drabenix.util.ByteArrayReference;

/**
 * A node of binary (non-XML) content.
 */
public interface BinaryNode {
	/** The content: the whole of its array, from offset 0. */
	ByteArrayReference getData();
}
