package com.drabenix.server.transaction;

import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;

/**
 * This is a private table of { name } values.
 * They define properties required to access a specific resource manager.
 * For example for access query on a specific collection the cache-population
 * may be set.
 */
public class TransactionProperties {

	public static final QName CACHE_POPULATION;

	/**
	 * Table of Names
	 */
	public final static QNameTable PROPERTIES_TABLE;
	static {
		// The table must exist before any constant is fetched from it, so this stays first in the
		// static block.
		PROPERTIES_TABLE = new QNameTable();

		CACHE_POPULATION = PROPERTIES_TABLE.get(null, "cache-population");
	}
}
