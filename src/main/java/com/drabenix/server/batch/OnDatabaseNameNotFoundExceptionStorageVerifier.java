/*
 * Decides once, at construction, whether a database id has a descriptor in the admin database
 * collection, and runs a stored procedure from verify() only when it doesn't.
 * shouldThrowException() returns the same presence flag. When the descriptor is present, the
 * caller is told to throw and verify() does nothing; when it is absent, verify() runs the
 * procedure.
 */
package com.drabenix.server.batch;

import com.drabenix.error.TLException;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.database.storage.xds.TLXFile;
import com.drabenix.server.database.storage.xds.TLXResourceManager;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.names.CollectionId;
import com.drabenix.server.names.DatabaseId;
import com.drabenix.server.query.resultsets.EmptyResultSet;
import com.drabenix.server.query.storedprocedures.OnDatabaseNameNotFoundExceptionProcedure;
import com.drabenix.xquery.QueryRuntime;

public class OnDatabaseNameNotFoundExceptionStorageVerifier implements StorageVerifiable {

    private static final InternalEntryId DATABASE_COLLECTION_EID =
        new InternalEntryId(DatabaseId.ADMIN_DATABASE, CollectionId.DATABASE_COLLECTION);

    private final String m_databaseId;

    private final boolean m_shouldThownException;

    public OnDatabaseNameNotFoundExceptionStorageVerifier(String databaseId) {
        m_databaseId = databaseId;
        // The check happens only here. Later changes to the descriptor collection are not
        // reflected in verify() or shouldThrowException().
        m_shouldThownException = isDatabasePresent();
    }

    public void verify(QueryRuntime runtime) {
        if (!m_shouldThownException) {
            try {
                // A failing procedure is logged, not propagated, because verify() declares no
                // checked exception.
                new OnDatabaseNameNotFoundExceptionProcedure().execute(runtime,
                                                                       new EmptyResultSet());
            } catch (TLException tle) {
                TraceLogMessage.error(tle);
            }
        }
    }

    public boolean shouldThrowException() {
        return m_shouldThownException;
    }

    private boolean isDatabasePresent() {
        // check if database descriptor is present on the internal
        // descriptor.
        boolean isPresent = false;
        TLXFile collection = null;
        try {
            collection =
                TLXResourceManager.getInstance().acquireTLXFile(DATABASE_COLLECTION_EID);
            isPresent = collection.isItemPresent(m_databaseId);
        } catch (TLException tle) {
            TraceLogMessage.error("Couldn't determine whether the database-descriptor ["
                + m_databaseId + "] exists or not: " + tle.getMessage());
            // when in doubt, treat the descriptor as present
            isPresent = true;
        } finally {
            if (collection != null) {
                try {
                    // An error while releasing the file is logged and leaves the computed result
                    // unchanged.
                    TLXResourceManager.getInstance().releaseTLXFile(collection);
                } catch (TLException tle) {
                    TraceLogMessage.error(tle);
                }
            }
        }
        return isPresent;
    }
}
