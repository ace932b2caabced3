package com.drabenix.server.admin.action;

import com.drabenix.error.TLException;
import com.drabenix.server.collections.Collection;
import com.drabenix.server.dataobjects.CollectionDescriptor;
import com.drabenix.server.security.TLSPermissionConstant;
import com.drabenix.xquery.QueryRuntime;

/**
 * Drop all the triggers from a collection.
 * @see Collection
 * @see Triggers
 * @see Trigger
 * @see AdministrativeAction
 */
public class DropCollectionTriggersAction extends AdministrativeAction {
    private final QueryRuntime m_queryRuntime;
    private Collection         m_collection;
    
    public DropCollectionTriggersAction(QueryRuntime queryRuntime, Collection collection) {
        m_queryRuntime = queryRuntime;
        m_collection   = collection;
    }
    
    public void doExecute() throws TLException {
        // The descriptor is fetched before the permission check, but it is only changed after that
        // check and the lock.
        CollectionDescriptor cd = m_collection.getCollectionDescriptor();
        
        verifyPermissions(m_collection.getPermissions(), TLSPermissionConstant.COLLECTION_UPDATE_PERMISSION);
        acquireCollectionNameLock(m_collection.getName().getName());
        
        // A null trigger list means there are no triggers. In that case nothing is saved, but the
        // permission check and the lock have still been done. Otherwise the collection is told,
        // so that it no longer runs its cached triggers.
        if (cd.getTriggers() != null) {
            cd.setTriggers(null);
            m_collection.onAlterTriggers(null, null);
            m_collection.save(m_queryRuntime);
        }
    }
}
