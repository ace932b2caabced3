/*
 * Creates an internal database for the given id when none exists, and does nothing otherwise.
 * Creation requires admin permission and then takes the database collection and database name
 * locks. It saves a DatabaseImpl whose name is the id prefixed with "{tiginternal}". A denied
 * permission is rethrown as TLSAccessDeniedException.
 */
package com.drabenix.server.admin.action;

import com.drabenix.error.TLException;
import com.drabenix.error.server.TLSAccessDeniedException;
import com.drabenix.server.database.Database;
import com.drabenix.server.database.DatabaseImpl;
import com.drabenix.server.database.DatabaseInstanceFactory;
import com.drabenix.server.names.CollectionName;
import com.drabenix.server.names.DatabaseId;
import com.drabenix.server.security.TLSPermission;
import com.drabenix.xquery.QueryRuntime;

import java.security.AccessControlException;

public class CreateInternalDatabaseAction extends AdministrativeAction {

    private final QueryRuntime m_queryRuntime;
    private DatabaseId m_databaseId;
    private Database m_database;

    public CreateInternalDatabaseAction(QueryRuntime queryRuntime, DatabaseId databaseId) {
        m_queryRuntime =  queryRuntime;
        m_databaseId = databaseId;
    }

    public void doExecute() throws TLException {
        // Existence is checked before any permission check or lock.
        if(!DatabaseInstanceFactory.exists(m_databaseId)) {
           
            try {
                // The admin check runs before any lock is taken; its AccessControlException is
                // converted below.
                TLSPermission.checkAdminPermission();
                acquireCollectionNameLock(CollectionName.DATABASE_COLLECTION.getName());
                // The database name lock is keyed by the id's getId value, while the database
                // itself is built from toString.
                acquireDatabaseNameLock(m_databaseId.getId());
                m_database = new DatabaseImpl(m_databaseId.toString());
                // For example, an id whose string form is abc gives the name {tiginternal}abc.
                m_database.setName("{tiginternal}" + m_databaseId);
                m_database.save(m_queryRuntime);
            } catch (AccessControlException ace) {
                throw new TLSAccessDeniedException(ace);
            }
        }
        return;
    }
}
