/*
 * Sets the default visibility that a native-storage collection applies when it allocates nodes,
 * then persists the change. The storage data is changed first, then the collection is notified
 * through onAlterCollection, and only then saved.
 */
package com.drabenix.server.admin.action;

import com.drabenix.error.TLException;
import com.drabenix.server.castor.NativeStorageData;
import com.drabenix.server.collections.Collection;
import com.drabenix.server.dataobjects.tlx.OnNodeAllocation;
import com.drabenix.server.dataobjects.tlx.types.Visibility;
import com.drabenix.xquery.QueryRuntime;

public class AlterVisibilityModelAction extends AdministrativeAction {
    
    private final QueryRuntime m_queryRuntime;
    private Collection m_collection;
    private boolean m_makeVisible; 

    public AlterVisibilityModelAction(QueryRuntime queryRuntime, Collection collection, boolean makeVisible) {
        m_queryRuntime = queryRuntime;
        m_collection   = collection;
        m_makeVisible  = makeVisible;
    }

    public void doExecute() throws TLException {
        // The cast assumes the collection uses native storage; other storage data types raise
        // ClassCastException.
        NativeStorageData collectionStorageData = (NativeStorageData) m_collection.getStorageData();
        OnNodeAllocation onNodeData = collectionStorageData.getOnNodeAllocation();
        // A collection with no on-node allocation settings gets a fresh object attached to its
        // storage data before the visibility is set.
        if(onNodeData == null) {
            onNodeData = new OnNodeAllocation();
            collectionStorageData.setOnNodeAllocation(onNodeData);
        }
        onNodeData.setDefaultVisibility(m_makeVisible ? Visibility.VISIBLE : Visibility.INVISIBLE);
        m_collection.onAlterCollection(m_queryRuntime, collectionStorageData);
        
        //-- commit the change --
        m_collection.save(m_queryRuntime);
    }

}
