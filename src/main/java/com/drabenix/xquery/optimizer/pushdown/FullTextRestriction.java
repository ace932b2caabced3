package com.drabenix.xquery.optimizer.pushdown;

import java.util.Iterator;

/**
 * A full-text search that may be pushed down.
 */
public interface FullTextRestriction {
	/** Whether its operands are known only at run time. */
	boolean hasDynamicOperands();

	boolean usesStemming();

	/** The languages searched (fulltext.FTLanguage). */
	Iterator<?> getLanguages();
}
