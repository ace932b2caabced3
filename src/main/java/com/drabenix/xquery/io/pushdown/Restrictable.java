package com.drabenix.xquery.io.pushdown;

import com.drabenix.error.TLException;

/**
 * A sequence that takes predicates to evaluate itself, each in a condition set (by id).
 */
public interface Restrictable {
	/** Gives each item once. */
	void distinct() throws TLException;

	void exists(int conditionSet, ExistentialRestriction restriction) throws TLException;

	void empty(int conditionSet, ExistentialRestriction restriction) throws TLException;

	void restrict(int conditionSet, SimpleRestriction restriction) throws TLException;

	void restrict(int conditionSet, PropertyRestriction restriction) throws TLException;

	void restrict(int conditionSet, BinaryRestriction restriction) throws TLException;
}
