/*
 * Serves the "groups" function group. A listing installs a group filter selector and then queries
 * the group collection through the base class. A single group is fetched by name with a stored
 * procedure.
 */
package com.drabenix.server.admin;

import com.drabenix.error.TLException;
import com.drabenix.server.names.CollectionId;
import com.drabenix.server.query.filter.GroupFilterSelector;
import com.drabenix.server.query.storedprocedures.RetrieveGroupContentsByNameProcedure;
import com.drabenix.server.query.storedprocedures.StoredProcedure;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;

public class GroupAdminFunctions extends AbstractAdminFunctions
{

	public Queriable listDocuments(QueryRuntime runtime) throws AdminOperationException{
		try {
			// The selector needs no runtime. It is replaced on each listing on the shared instance
			// that FunctionGroup holds.
			setFilterSelector(new GroupFilterSelector());
		}catch(TLException exception){
			throw new AdminOperationException("Failed at GroupAdminFunctions.setFilterSelector()", exception);
		}
		return super.listDocuments(runtime);
	}

	protected StoredProcedure getStoredProcedureForRetrievingDocumentContents(String docName)
		throws AdminOperationException
	{
		// Used by the base getDocument when the admin URL carries a name after "groups/".
		return new RetrieveGroupContentsByNameProcedure(docName);
	}

	protected CollectionId getAdminDocumentCollectionId()
		throws AdminOperationException
	{
		return CollectionId.GROUP_COLLECTION;
	}
}
