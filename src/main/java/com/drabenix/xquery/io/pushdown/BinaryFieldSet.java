package com.drabenix.xquery.io.pushdown;

import com.drabenix.xquery.Queriable;

/**
 * The two field sets a join compares, with the queriable of the left one.
 */
public interface BinaryFieldSet {
	Queriable getQueriableLeft();

	FieldSet getLeft();

	FieldSet getRight();
}
