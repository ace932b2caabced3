package com.drabenix.server.admin;

import com.drabenix.error.TLException;
import com.drabenix.server.names.CollectionId;
import com.drabenix.server.query.filter.AdapterFilterSelector;
import com.drabenix.server.query.storedprocedures.RetrieveAdapterContentsByNameProcedure;
import com.drabenix.server.query.storedprocedures.StoredProcedure;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;

public class AdapterAdminFunctions extends AbstractAdminFunctions
{

	public Queriable listDocuments(QueryRuntime runtime) throws AdminOperationException{
		try{
			// The selector is stored on the one instance that FunctionGroup keeps for this group,
			// and it is replaced on every listing before the base query runs.
			setFilterSelector(new AdapterFilterSelector(runtime));
		}catch (TLException e){
			throw new AdminOperationException("Failed at AdapterAdminFunctions.setFilterSelector()", e);
		}
		return super.listDocuments(runtime);
	}

	protected StoredProcedure getStoredProcedureForRetrievingDocumentContents(String docName)
	throws AdminOperationException {
		return new RetrieveAdapterContentsByNameProcedure(docName);
	}

	protected CollectionId getAdminDocumentCollectionId()
	throws AdminOperationException {
		return CollectionId.ADAPTER_COLLECTION;
	}
}
