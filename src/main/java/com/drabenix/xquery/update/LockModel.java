package com.drabenix.xquery.update;

/**
 * How documents are locked while an update runs.
 */
public enum LockModel {
	/** Locks when the document is read for update. */
	PESSIMISTIC,
	/** Checks at commit that the document did not change. */
	OPTIMISTIC;

	public boolean isOptimistic() {
		return this == OPTIMISTIC;
	}
}
