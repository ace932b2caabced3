/*
 * Empties an internal collection looked up by id, through the collection's own clear with the
 * given query runtime; no lock or permission check is taken in this action.
 */
package com.drabenix.server.admin.action;

import com.drabenix.error.TLException;
import com.drabenix.server.collections.Collection;
import com.drabenix.server.collections.CollectionInstanceFactory;
import com.drabenix.server.names.Id;
import com.drabenix.xquery.QueryRuntime;

public class ClearInternalCollectionAction extends AdministrativeAction {
    
    private final QueryRuntime m_queryRuntime;
    private final Id m_collectionId;
    
    public ClearInternalCollectionAction(QueryRuntime queryRuntime, Id collectionId) {
        m_queryRuntime =  queryRuntime;
        m_collectionId =  collectionId;
    }

    public void doExecute() throws TLException {
        Collection collection = CollectionInstanceFactory.getCollection(m_collectionId);
        collection.clear(m_queryRuntime);
        return;
    }
}
