package com.drabenix.xquery.update;

/**
 * Chooses the nodes of a stream that are kept, by node id, node kind (InputItem codes), depth and
 * completeness.
 */
public interface NodeFilter {
	/** Keeps every node. */
	NodeFilter ALL_FILTER = (nodeId, nodeType, depth, isComplete) -> true;

	boolean filter(int nodeId, int nodeType, int depth, boolean isComplete);
}
