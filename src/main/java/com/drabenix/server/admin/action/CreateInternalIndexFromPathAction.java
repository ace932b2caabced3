/*
 * Adds an index on one path of an internal collection. An exclusive collection lock is held while
 * the collection is reloaded for update, the node definition for the path is found, the index is
 * attached to it, and the collection is saved. The lock is released in a finally block.
 */
package com.drabenix.server.admin.action;

import com.drabenix.error.TLException;
import com.drabenix.server.collections.Collection;
import com.drabenix.server.collections.CollectionInstanceFactory;
import com.drabenix.server.dataobjects.types.NodeTypeType;
import com.drabenix.server.dsa.tlx.TLXNodeDefinition;
import com.drabenix.server.index.TLXIndex;
import com.drabenix.server.lock.ExclusiveCollectionLock;
import com.drabenix.server.names.CollectionId;
import com.drabenix.server.names.Id;
import com.drabenix.server.nodedefinitions.NodeDefinitionList;
import com.drabenix.util.xml.SchemaType;
import com.drabenix.xquery.QueryRuntime;

public class CreateInternalIndexFromPathAction extends AdministrativeAction {

    private final QueryRuntime m_queryRuntime;
    private final Id m_collectionId;
    private final String m_path;
    private final int m_indexType;

    public CreateInternalIndexFromPathAction(QueryRuntime queryRuntime, Id collectionId, String path) {
        // The default index type is the integer value of SchemaType.STRING.
        this(queryRuntime, collectionId, path, SchemaType.STRING.getIntValue());
    }
    
    public CreateInternalIndexFromPathAction(QueryRuntime queryRuntime, Id collectionId, String path, int indexType) {
        m_queryRuntime =  queryRuntime;
        m_collectionId = collectionId;
        m_path = path;
        m_indexType = indexType;
    }

    public void doExecute() throws TLException {
        Collection collection = CollectionInstanceFactory.getCollection(m_collectionId);

        // The cast assumes the id is a CollectionId; any other id type raises ClassCastException
        // before the lock is created.
        ExclusiveCollectionLock collectionLock = new ExclusiveCollectionLock((CollectionId)m_collectionId);
        try {
            collectionLock.acquire();
            // Reloading after acquiring the lock means the node definitions edited below are the
            // ones read while the lock is held.
            collection.reloadForUpdate(m_queryRuntime, false);
            NodeDefinitionList nodeDefList = collection.getNodeDefinitionList();
            TLXNodeDefinition node;
            // Any '@' anywhere in the path selects the attribute lookup; for example, a/@b is
            // looked up as an attribute, and a/b as an element.
            if (m_path.indexOf('@') >= 0) {
                node = (TLXNodeDefinition)nodeDefList.get(m_path, NodeTypeType.ATTRIBUTE);
            } else {
                node = (TLXNodeDefinition)nodeDefList.get(m_path, NodeTypeType.ELEMENT);
            }
            // The index is tied to this collection id and node, with m_indexType as its type.
            TLXIndex index = new TLXIndex(m_collectionId, node, false, m_indexType, true, false);
            node.createIndex(index);
            collection.save(m_queryRuntime);
        }
        finally {
            // A TLException from release only trips the assertion; with assertions disabled, it is
            // ignored.
            try {
                collectionLock.release();
            }
            catch (TLException tlex) {
                // Can't happen
                assert false : tlex.getMessage();
            }
        }
    }
}
