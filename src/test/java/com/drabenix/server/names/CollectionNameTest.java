package com.drabenix.server.names;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The names of the admin database's collections and the ids they stand for.
 */
public class CollectionNameTest {

	/** The trace and xtrace names stand for the two ids CollectionId gives those collections, not for one shared id. */
	@Test
	public void traceAndXtraceNameTheirOwnCollections() throws Exception {
		assertEquals(CollectionId.TLTRACE_COLLECTION, CollectionName.TLTRACE_COLLECTION.getAssociatedId());
		assertEquals(CollectionId.TLXTRACE_COLLECTION, CollectionName.TLXTRACE_COLLECTION.getAssociatedId());
	}
}
