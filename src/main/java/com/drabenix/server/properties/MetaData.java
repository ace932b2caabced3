/*
 * Exposes on/off feature switches read from JVM system properties, each method checking its own
 * property name through isFeatureSupport. The properties are read on every call, so a key set
 * later with System.setProperty takes effect at once.
 */
package com.drabenix.server.properties;

public class MetaData {

	private static final String TEST_RUN_STRING = "test";

	private static final String DEBUG_ON = "dbg";

	private static final String IGNORE_INTERNAL_TRANSACTION = "it";

	private static final String XARESOURCE_DEBUG_ON = "xars";

	private static final String JXQUERY_POOL_DISABLE = "jxquery.pool.disable";
	
	private static final String REPLICATION_PUBLISHER = "replication.publisher";
	
	private static final String REPLICATION_SUBSCRIBER = "replication.subscriber";

	private static final String BIT_ORDER = "bitor";
	
	private static final String REPLICATION_SYNCH = "replication.asynch";
	
	private static final String VALIDATION_CACHE_DISABLE = "validation.cache.disable";
	
	private static final String DNA_NODE_ALLOCATED = "trace.dna";

	
	public static boolean isTestRun() {
		return isFeatureSupport(TEST_RUN_STRING);
	}

	public static boolean isDebug() {
		return isFeatureSupport(DEBUG_ON);
	}

	public static boolean isIgnoreInternalTransaction() {
		return isFeatureSupport(IGNORE_INTERNAL_TRANSACTION);
	}

	public static boolean isXAResourceDebugOn() {
		return isFeatureSupport(XARESOURCE_DEBUG_ON);
	}

	public static boolean isJXQueryPoolDisable() {
		return isFeatureSupport(JXQUERY_POOL_DISABLE);
	}

	public static boolean isMasterServer() {
		return isFeatureSupport(REPLICATION_PUBLISHER);
	}

	public static boolean isSubscriberServer() {
		return isFeatureSupport(REPLICATION_SUBSCRIBER);
	}

	public static boolean isOrderBit() {
		return isFeatureSupport(BIT_ORDER);
	}

	/**
	 * Checks the replication.asynch key, so true means that property is present.
	 */
	public static boolean isASynchReplication() {
		return isFeatureSupport(REPLICATION_SYNCH);
	}

	public static boolean isValidationCacheDisabled() {
		return isFeatureSupport(VALIDATION_CACHE_DISABLE);
	}

	public static boolean isDNATraceOn() {
		return isFeatureSupport(DNA_NODE_ALLOCATED);
	}

	
	/**
	 * Only presence of the key counts, not its value: -Ddbg=false still makes isDebug return true,
	 * and only an absent key gives false.
	 */
	private static boolean isFeatureSupport(String s) {
		return System.getProperties().containsKey(s);
	}

}
