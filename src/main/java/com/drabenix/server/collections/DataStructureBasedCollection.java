package com.drabenix.server.collections;

import com.drabenix.error.TLException;
import com.drabenix.server.nodedefinitions.NodeDefinitionList;
import com.drabenix.xquery.QueryRuntime;

/**
 * A collection whose content is described by a modifiable node definition data structure.
 */
public interface DataStructureBasedCollection
{
    /**
     * Returns the node definition list of this collection that callers may modify.
     */
    NodeDefinitionList getModifiableDataStructure(QueryRuntime queryRuntime);

    void refresh(QueryRuntime queryRuntime) throws TLException;
}
