/*
 * Serves the "data-sources" function group. A listing asks the server's filter selector factory
 * for a selector on the data source collection, then queries that collection through the base
 * class. A single data source is fetched by name with a stored procedure.
 */
package com.drabenix.server.admin;

import com.drabenix.error.TLException;
import com.drabenix.server.Server;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.names.CollectionId;
import com.drabenix.server.query.storedprocedures.RetrieveDataSourceContentsByNameProcedure;
import com.drabenix.server.query.storedprocedures.StoredProcedure;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;

public class DataSourceAdminFunctions extends AbstractAdminFunctions
{

	public Queriable listDocuments(QueryRuntime runtime) throws AdminOperationException{
		try{
			//filter list of datasources
			InternalEntryId entryId = new InternalEntryId(CollectionId.DATASOURCE_COLLECTION);
			// Must run before the base listing. If the factory raises TLException, it is wrapped
			// so that callers see only AdminOperationException.
			setFilterSelector(Server.getInstance().getContextFactory().getFilterSelectorFactory().getFilterSelector(runtime, entryId));
		}catch(TLException exception){
			throw new AdminOperationException("Failed at DataSourceAdminFunctions.setFilterSelector()", exception);
		}
		return super.listDocuments(runtime);
	}

	protected StoredProcedure getStoredProcedureForRetrievingDocumentContents(String docName)
		throws AdminOperationException
	{
		return new RetrieveDataSourceContentsByNameProcedure(docName);
	}

	protected CollectionId getAdminDocumentCollectionId()
		throws AdminOperationException
	{
		return CollectionId.DATASOURCE_COLLECTION;
	}
}
