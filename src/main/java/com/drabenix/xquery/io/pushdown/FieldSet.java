package com.drabenix.xquery.io.pushdown;

import com.drabenix.xquery.common.MetaNode;

import java.util.Iterator;

/**
 * The schema nodes (fields) a pushed-down predicate applies to.
 */
public interface FieldSet {
	int getCount();

	/** The one schema node of a set of one. */
	MetaNode getSingleNode();

	/** The field number of a set of one. */
	int getSingleField();

	/** The fields (compile.MetaReference). */
	Iterator<?> getFields();

	/** The fields of the context the predicate is applied in. */
	FieldSet getContext();

	/** The fields of the set under the schema node. */
	FieldSet restrict(MetaNode node);
}
