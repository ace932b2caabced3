/*
 * Shows or hides one node definition of a collection: doExecute takes the definition at the stored
 * index, sets its visibility from the stored flag, tells the collection about the change and saves
 * it.
 */
package com.drabenix.server.admin.action;

import com.drabenix.error.TLException;
import com.drabenix.server.collections.Collection;
import com.drabenix.server.nodedefinitions.NodeDefinition;
import com.drabenix.xquery.QueryRuntime;

public class NodeVisibilityAction extends AdministrativeAction {
    private final QueryRuntime m_queryRuntime;
    private Collection m_collection;
    private int m_index;
    private boolean m_makeVisible;
    
    public NodeVisibilityAction(QueryRuntime queryRuntime, Collection collection, int index, boolean makeVisible) {
        m_queryRuntime = queryRuntime;
        m_collection = collection;
        m_index = index;
        m_makeVisible = makeVisible;
    }
    
    public void doExecute() throws TLException {
        NodeDefinition nodeDefinition = m_collection.getNodeDefinitionList().get(m_index);
        // When the entry at that index is null the action does nothing, so the collection is
        // neither told nor saved.
        if (nodeDefinition != null) {
            if (m_makeVisible) nodeDefinition.makeVisible(); else nodeDefinition.makeInvisible();
            m_collection.onAlterNode(nodeDefinition);
            m_collection.save(m_queryRuntime);
        }
    }
}
