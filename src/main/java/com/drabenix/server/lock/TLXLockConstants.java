/*
 * Shared lock constants: a buffer size, chained field positions and several database, collection
 * and container names.
 */
package com.drabenix.server.lock;

public interface TLXLockConstants
{

	public static final int DEFAULT_BUFFER_SZ = 1024;

	public static final int DATABASE_COLLECTION_INFO_FIELD = 2;

	public static final int DOCUMENT_INFO_FIELD = DATABASE_COLLECTION_INFO_FIELD + 1;

	public static final int USER_INFO_FIELD = DOCUMENT_INFO_FIELD + 4;

	/**
	 * Positions chain from the base of 2: document 3, user 7, date 14, time 15.
	 */
	public static final int DATE_INFO_FIELD = USER_INFO_FIELD + 7;

	public static final int TIME_INFO_FIELD = DATE_INFO_FIELD + 1;

	public static final String DM_DATABASE = "dm";

	public static final String SYSTEM_LOCK_COLLECTION = "system";

	public static final String LOCK_CONTAINER = "longtermlocks";

	public static final String ITEM_LOCK_CONTAINTER = "itemlocks";

}
