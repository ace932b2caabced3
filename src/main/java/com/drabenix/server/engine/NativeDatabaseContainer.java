/*
 * Backs a database with the native physical store. create and delete go through a physical
 * database object built on each call. exists asks the native query layer whether a document named
 * by the database id is in the database collection.
 */
package com.drabenix.server.engine;

import com.drabenix.error.TLException;
import com.drabenix.server.database.TLXPhysicalDatabase;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.names.CollectionId;
import com.drabenix.server.names.DatabaseId;
import com.drabenix.server.query.tlx.TLXNativeHandle;
import com.drabenix.xquery.tlx.jni.JXQuery;

public class NativeDatabaseContainer implements DatabaseContainer {
	private final DatabaseId m_databaseId;
	
	public NativeDatabaseContainer(DatabaseId databaseId) {
		m_databaseId = databaseId;
	}

	/* (non-Javadoc)
	 * @see com.drabenix.server.engine.DatabaseContainer#create()
	 */
	@Override
	public boolean create() throws TLException {
		// Returns true whenever the call completes; failure shows only as a thrown TLException,
		// never as false.
		new TLXPhysicalDatabase(m_databaseId).create();
		return true;
	}

	/* (non-Javadoc)
	 * @see com.drabenix.server.engine.DatabaseContainer#delete()
	 */
	@Override
	public boolean delete() throws TLException {
		new TLXPhysicalDatabase(m_databaseId).delete();
		return true;
	}
	
	/* (non-Javadoc)
	 * @see com.drabenix.server.engine.DatabaseContainer#exists()
	 */
	@Override
	public boolean exists() throws TLException {
		InternalEntryId databaseCollectionEntryId = new InternalEntryId(CollectionId.DATABASE_COLLECTION);
		// The database collection's native handle is looked up on each call, and the database id's
		// string form is the document name.
		return JXQuery.documentExists(new TLXNativeHandle(databaseCollectionEntryId).getHandle(), m_databaseId.toString());
	}
}
