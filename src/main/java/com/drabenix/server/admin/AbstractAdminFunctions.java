package com.drabenix.server.admin;

import com.drabenix.error.TLException;
import com.drabenix.server.Server;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.names.CollectionId;
import com.drabenix.server.query.storedprocedures.StoredProcedure;
import com.drabenix.util.CharString;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.generic.GenericQueriable;
import com.drabenix.xquery.generic.GenericSchemaDefinition;
import com.drabenix.xquery.tlx.filter.FilterSelector;

/**
 * AbstractAdminFunctions holds that part of AdminFunctions that
 * is fairly standard across all the various functional groups.
 * That mainly includes listDocuments() and getDocument().
 *
 */
public abstract class AbstractAdminFunctions implements AdminFunctions
{
	protected AbstractAdminFunctions(){}

	/**
	 * Subclasses set this at the start of listDocuments. Each function group shares one instance,
	 * so each call replaces the selector the previous call left.
	 */
	protected FilterSelector m_filterSelector = null;

	public Queriable getDocument(QueryRuntime runtime, AdminURL adminURL)
			throws AdminOperationException {
		// The document URL also serves as the Queriable's name. The runtime's virtual schema must
		// be a GenericSchemaDefinition, or the cast throws ClassCastException.
		return new GenericQueriable(
				new CharString(adminURL.toString()),
				(GenericSchemaDefinition) runtime.getVirtualQueriable().getSchemaDefinition(),
				getStoredProcedureForRetrievingDocumentContents(adminURL.getDocumentName()));
	}

	/**
	 * Retrieve a Queriable that is on the given function group but is not
	 * pointing toward any particular document
	 */
	public Queriable listDocuments(QueryRuntime runtime) throws AdminOperationException {
		try{
			// Only the collection is set on this entry id, so the result is not tied to any single
			// document.
			InternalEntryId collectionEntryId = new InternalEntryId();
			collectionEntryId.setCollectionId(getAdminDocumentCollectionId());
			return Server.getInstance().getDatabaseEngine().getQueriable(runtime, collectionEntryId, false);

		}catch(TLException exception){
			// Callers see database failures as AdminOperationException, with the original as
			// cause.
			throw new AdminOperationException("Unable to query the collection", exception);
		}
	}

	// Returns a stored procedure that will get the contents of the given document
	protected abstract StoredProcedure getStoredProcedureForRetrievingDocumentContents(String docName)
			throws AdminOperationException;

	// returns the CollectionId of the collection that contains the Administrative Documents
	// for this AdminFunction
	protected abstract CollectionId getAdminDocumentCollectionId() throws AdminOperationException;

	protected void setFilterSelector(FilterSelector selector) throws TLException{
		m_filterSelector = selector;
	}
}
