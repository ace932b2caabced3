/*
 * Serves the "databases" function group. A listing installs a runtime-bound database filter
 * selector and then queries the database collection through the base class. A single database is
 * fetched by name with a stored procedure.
 */
package com.drabenix.server.admin;

import com.drabenix.error.TLException;
import com.drabenix.server.names.CollectionId;
import com.drabenix.server.query.filter.DatabaseFilterSelector;
import com.drabenix.server.query.storedprocedures.RetrieveDatabaseContentsByNameProcedure;
import com.drabenix.server.query.storedprocedures.StoredProcedure;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;

public class DatabaseAdminFunctions extends AbstractAdminFunctions
{

	public Queriable listDocuments(QueryRuntime runtime) throws AdminOperationException{
		try{
			// Unlike the collection and data source groups, this selector is built directly from
			// the runtime rather than taken from the server's factory.
			setFilterSelector(new DatabaseFilterSelector(runtime));
		}catch (TLException e){
			throw new AdminOperationException("Failed at DatabaseAdminFunctions.setFilterSelector()", e);
		}
		return super.listDocuments(runtime);
	}

	protected StoredProcedure getStoredProcedureForRetrievingDocumentContents(String docName)
		throws AdminOperationException {
		return new RetrieveDatabaseContentsByNameProcedure(docName);
	}

	protected CollectionId getAdminDocumentCollectionId()
		throws AdminOperationException {
		return CollectionId.DATABASE_COLLECTION;
	}

}
