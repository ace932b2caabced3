/*
 * Static helpers shared by the administrative actions: name locks, a database lock by id, data
 * source lookup by name, and permission checks. Each lock helper builds an InternalEntryId whose
 * collection id picks the namespace the lock lives in, passes it to the server's synchronization
 * manager, and returns the long the manager gives back. Subclasses call these from doExecute
 * before they read or save metadata, usually locking broader names before narrower ones.
 */
package com.drabenix.server.admin.action;

import com.drabenix.error.TLException;
import com.drabenix.error.server.DataSourceException;
import com.drabenix.error.server.DataSourceNotExistException;
import com.drabenix.error.server.DataSourceNotFoundException;
import com.drabenix.server.Server;
import com.drabenix.server.action.Action;
import com.drabenix.server.database.concurrent.SynchronizationManager;
import com.drabenix.server.dataobjects.GrantList;
import com.drabenix.server.datasources.RulesDataSource;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.names.CollectionId;
import com.drabenix.server.names.DataSourceId;
import com.drabenix.server.names.DatabaseId;
import com.drabenix.server.names.Name;
import com.drabenix.server.security.TLSPermission;
import com.drabenix.server.security.TLSPermissionConstant;

public abstract class AdministrativeAction extends Action {

    /**
     * The lock is scoped by the collection id set on the entry id, here COLLECTION_COLLECTION. So
     * the same string locked through acquireDatabaseNameLock is a separate lock. The values 1 and
     * true go unchanged to acquireNameLock.
     */
    protected static long acquireCollectionNameLock(String name) throws TLException {
        final Server server = Server.getInstance();
        final SynchronizationManager synchManager =
            server.getServerSynchronizationManager();
        final InternalEntryId ceid = new InternalEntryId();
        ceid.setCollectionId(CollectionId.COLLECTION_COLLECTION);
        return synchManager.acquireNameLock(ceid, name, 1, true);
    }

    /**
     * Looks the data source up through the id associated with its name, and raises
     * DataSourceNotFoundException if the server returns null. A TLException from the lookup is
     * rewrapped as DataSourceNotExistException, with the name as its argument.
     */
    protected static RulesDataSource getDataSourceFromName(Name dataSourceName) throws DataSourceException {
        assert dataSourceName != null;
        try {
            Server server = Server.getInstance();
            // The cast assumes the name's associated id is a DataSourceId; any other id type
            // raises ClassCastException, which this catch does not handle.
            DataSourceId dataSourceId = (DataSourceId)dataSourceName.getAssociatedId();
            RulesDataSource dataSource = server.getDatasource(dataSourceId);
            if (dataSource == null) {
                throw new DataSourceNotFoundException(dataSourceName.getName());
            }
            return dataSource;
        } catch (TLException tlex) {
            DataSourceNotExistException ex = new DataSourceNotExistException(tlex);
            ex.setArguments(dataSourceName.getName());
            throw ex;
        }
    }

    protected static long acquireDatabaseNameLock(String name) throws TLException {
        Server server = Server.getInstance();
        SynchronizationManager synchManager =
            server.getServerSynchronizationManager();
        InternalEntryId ceid = new InternalEntryId();
        ceid.setCollectionId(CollectionId.DATABASE_COLLECTION);
        return synchManager.acquireNameLock(ceid, name, 1, true);
    }

    /**
     * Unlike the two name locks, this locks by database id through acquireDatabaseLock. The entry
     * id's collection id is built from the admin database and the id's string form.
     */
    protected static long acquireDatabaseIdLock(DatabaseId name) throws TLException {
        Server server = Server.getInstance();
        SynchronizationManager synchManager =
            server.getServerSynchronizationManager();
        InternalEntryId ceid = new InternalEntryId(new CollectionId(DatabaseId.ADMIN_DATABASE, name.toString()));
        return synchManager.acquireDatabaseLock(ceid, 1, true);
    }

    /**
     * Declares no checked exception, so a denied permission can only surface from checkPermission
     * as an unchecked exception.
     */
    protected static void verifyPermissions(GrantList grantList, TLSPermissionConstant permission) {
        TLSPermission.checkPermission(new TLSPermission(grantList, permission));
    }

}
