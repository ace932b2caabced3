package com.drabenix.xml.types;

import java.io.Reader;
import java.io.Writer;

/**
 * Identity of a node within a document, ordered in document order. The kind of id is told by
 * {@link #getTypeId()} (see {@code uniqueids.UniqueIdFactory}).
 */
public interface NodeId extends Comparable<NodeId> {

	int getTypeId();

	/** Bytes taken by {@link #write(Writer)}. */
	int getSerializedSize();

	boolean isBefore(NodeId other);

	boolean isAfter(NodeId other);

	boolean isBeforeOrEqual(NodeId other);

	boolean isAfterOrEqual(NodeId other);

	boolean isEmpty();

	boolean isMax();

	boolean isRoot();

	/** Takes the value of {@code other}; returns this. */
	NodeId assume(NodeId other);

	NodeId getPrevious();

	NodeId getNext();

	NodeId copy();

	/** Makes this id empty; returns this. */
	NodeId makeEmpty();

	void read(Reader reader);

	void write(Writer writer);
}
