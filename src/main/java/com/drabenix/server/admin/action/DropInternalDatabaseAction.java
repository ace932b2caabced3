/*
 * Deletes an internal database if it exists: doExecute checks that the database exists, then
 * checks admin permission, takes the database collection name lock and then the database id lock,
 * and deletes the database with the stored query runtime.
 */
package com.drabenix.server.admin.action;

import com.drabenix.error.TLException;
import com.drabenix.error.server.TLSAccessDeniedException;
import com.drabenix.server.database.DatabaseInstanceFactory;
import com.drabenix.server.names.CollectionName;
import com.drabenix.server.names.DatabaseId;
import com.drabenix.server.security.TLSPermission;
import com.drabenix.xquery.QueryRuntime;

import java.security.AccessControlException;

public class DropInternalDatabaseAction extends AdministrativeAction {
    private final QueryRuntime m_queryRuntime;
    private final DatabaseId m_databaseId;
    
    public DropInternalDatabaseAction(QueryRuntime queryRuntime, DatabaseId databaseId) {
        m_queryRuntime = queryRuntime;
        m_databaseId = databaseId;
    }
    
    public void doExecute() throws TLException {
        // A database id that does not exist is skipped silently, with no permission check, no lock
        // and no error.
        if (DatabaseInstanceFactory.exists(m_databaseId)) {
            try {
                TLSPermission.checkAdminPermission();

                acquireCollectionNameLock(CollectionName.DATABASE_COLLECTION.getName());
                acquireDatabaseIdLock(m_databaseId);

                DatabaseInstanceFactory.getDatabase(m_databaseId).delete(m_queryRuntime);
            } catch (AccessControlException ex) {
                throw new TLSAccessDeniedException(ex);
            }
        }
    }
}
