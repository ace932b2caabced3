package com.drabenix.xml.parser.common;

/**
 * Running node number of a parse or write: incremented once per node, read by the records of the node.
 */
public interface UniqueId {

	void incrementUniqueId();

	int getUniqueId();
}
