/*
 * Adds an index to one node definition of a collection while holding an exclusive lock on that
 * collection. doExecute looks up the collection, takes the lock, reloads the collection for
 * update, creates the index on the definition at m_nodeNumber and saves. The lock is released in
 * finally. A TLException from any step becomes this action's recorded failure.
 */
package com.drabenix.server.action;

import com.drabenix.error.TLException;
import com.drabenix.server.collections.Collection;
import com.drabenix.server.collections.CollectionInstanceFactory;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.dsa.tlx.TLXNodeDefinition;
import com.drabenix.server.index.Index;
import com.drabenix.server.lock.ExclusiveCollectionLock;
import com.drabenix.server.names.CollectionId;
import com.drabenix.server.names.Id;
import com.drabenix.xquery.QueryRuntime;

public class CreateIndexAction extends Action {
	private final QueryRuntime m_queryRuntime;
	private int m_nodeNumber;
	private Index m_index;
	private Id m_collectionId;

	public CreateIndexAction(QueryRuntime queryRuntime, int nodeNumber, Index index, Id collectionId) {
		m_queryRuntime = queryRuntime;
		m_nodeNumber = nodeNumber;
		m_index = index;
		m_collectionId = collectionId;
	}

	public void doExecute() throws TLException {
		Collection collection = CollectionInstanceFactory.getCollection(m_collectionId);
		// The cast requires m_collectionId to be a CollectionId; any other Id type throws
		// ClassCastException, which execute does not catch.
		ExclusiveCollectionLock collectionLock = new ExclusiveCollectionLock((CollectionId)m_collectionId);
		try {
			collectionLock.acquire();
			collection.reloadForUpdate(m_queryRuntime, false);
			((TLXNodeDefinition)collection.getNodeDefinitionList().get(m_nodeNumber)).createIndex(m_index);
			collection.save(m_queryRuntime);
		}
		finally {
			try {
				collectionLock.release();
			}
			catch(TLException exception) {
				// A release error is only logged, so it cannot hide an exception from the update
				// itself.
				TraceLogMessage.error(exception.getMessage(), exception);
			}
		}
	}
	
	public String getId(){
		// For example, collection id books and node 2 give CREATE-INDEX-ACTION[books][2].
		return "CREATE-INDEX-ACTION["+m_collectionId.getId()+"]["+m_nodeNumber+"]";
	}
}
