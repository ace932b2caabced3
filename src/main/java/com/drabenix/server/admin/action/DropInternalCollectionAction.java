/*
 * Deletes an internal collection: doExecute resolves the stored id through
 * CollectionInstanceFactory and calls delete on that collection with the stored query runtime.
 */
package com.drabenix.server.admin.action;

import com.drabenix.error.TLException;
import com.drabenix.server.collections.CollectionInstanceFactory;
import com.drabenix.server.names.Id;
import com.drabenix.xquery.QueryRuntime;

public class DropInternalCollectionAction extends AdministrativeAction {
    private final QueryRuntime m_queryRuntime;
    private final Id m_collectionId;
    
    public DropInternalCollectionAction(QueryRuntime queryRuntime, Id collectionId) {
        m_queryRuntime = queryRuntime;
        m_collectionId = collectionId;
    }
    
    /**
     * Whatever the lookup or the delete throws propagates unchanged to the caller.
     */
    public void doExecute() throws TLException {
        CollectionInstanceFactory.getCollection(m_collectionId).delete(m_queryRuntime);
    }
}
