package com.drabenix.xquery.plan.physical;

import com.drabenix.xquery.io.pushdown.FieldSet;

/**
 * A plan input whose included fields a pushed-down restriction may narrow.
 */
public interface Refinable {

	/** The fields the input includes. */
	Included getIncluded();

	/** The included part of a refinable input. */
	interface Included {
		FieldSet asFieldSet();
	}
}
