/*
 * Serves the "path-aliases" function group. A listing installs a path alias filter selector and
 * then queries the path alias collection through the base class. A single alias is fetched by name
 * with a stored procedure.
 */
package com.drabenix.server.admin;

import com.drabenix.error.TLException;
import com.drabenix.server.names.CollectionId;
import com.drabenix.server.query.filter.PathAliasFilterSelector;
import com.drabenix.server.query.storedprocedures.RetrievePathAliasContentsByNameProcedure;
import com.drabenix.server.query.storedprocedures.StoredProcedure;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;

public class PathAliasAdminFunctions extends AbstractAdminFunctions
{

	public Queriable listDocuments(QueryRuntime runtime) throws AdminOperationException{
		try{
			// The selector is built without a runtime and stored before the base class runs the
			// collection query.
			setFilterSelector(new PathAliasFilterSelector());
		}catch(TLException exception){
			throw new AdminOperationException("Failed at PathAdminFunctions.setFilterSelector()", exception);
		}
		return super.listDocuments(runtime);
	}

	protected StoredProcedure getStoredProcedureForRetrievingDocumentContents(String docName)
		throws AdminOperationException
	{
		return new RetrievePathAliasContentsByNameProcedure(docName);
	}

	protected CollectionId getAdminDocumentCollectionId()
		throws AdminOperationException
	{
		return CollectionId.PATHALIAS_COLLECTION;
	}
}
