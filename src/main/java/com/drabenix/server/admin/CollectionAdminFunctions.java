/*
 * Serves the "collections" function group. A listing asks the server's filter selector factory for
 * a selector matching the collection collection, then queries that same collection through the
 * base class. A single collection is fetched by name with a stored procedure.
 */
package com.drabenix.server.admin;

import com.drabenix.error.TLException;
import com.drabenix.server.Server;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.names.CollectionId;
import com.drabenix.server.query.storedprocedures.RetrieveCollectionContentsByNameProcedure;
import com.drabenix.server.query.storedprocedures.StoredProcedure;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;

public class CollectionAdminFunctions extends AbstractAdminFunctions
{

	public Queriable listDocuments(QueryRuntime runtime) throws AdminOperationException{
		try{
			//select the filter for the list of collections
			InternalEntryId entryId = new InternalEntryId(CollectionId.COLLECTION_COLLECTION);
			// The entry id points at the same collection id that getAdminDocumentCollectionId
			// returns, so the filter and the later query cover one collection.
			setFilterSelector(Server.getInstance().getContextFactory().getFilterSelectorFactory().getFilterSelector(runtime, entryId));
		}catch(TLException exception){
			throw new AdminOperationException("Failed at CollectionAdminFunctions.setFilterSelector()", exception);
		}
		return super.listDocuments(runtime);
	}

	protected StoredProcedure getStoredProcedureForRetrievingDocumentContents(String docName)
		throws AdminOperationException
	{
		// Called from the base getDocument with the name after the slash in the admin URL.
		return new RetrieveCollectionContentsByNameProcedure(docName);
	}

	protected CollectionId getAdminDocumentCollectionId()
		throws AdminOperationException
	{
		return CollectionId.COLLECTION_COLLECTION;
	}
}
