package com.drabenix.xquery;

/**
 * Options of a write into a Writeable (Writeable.targetDocument): the write mode and a set of
 * flags.
 */
public interface TargetOptions {
	/** Write modes of getWriteOption (also the mode argument of Writeable.getOutputSequence). */
	int INSERT = 0;
	int REPLACE = 1;
	int INSERT_OR_REPLACE = 2;
	/** Replace that only populates the indexes of an existing document. */
	int INDEX = 4;

	/** Flag: the write populates indexes and fires no trigger. */
	int INDEX_POPULATE = 1;

	/** One of INSERT, REPLACE, INSERT_OR_REPLACE, INDEX. */
	int getWriteOption();

	/** True when the given flag is set. */
	boolean contains(int flag);
}
