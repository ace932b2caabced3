/*
 * Provides the shared checks used by long-term lock functions that target one document. Subclasses
 * first call setDocumentInternalEntryId to turn a document URI into an internal entry id. They
 * then use the helpers that read that id: existence, admin-database rejection and the
 * update-permission check. Calling any helper before the id is set dereferences a null field.
 */
package com.drabenix.server.customfunction.lock;

import com.drabenix.error.TLException;
import com.drabenix.error.server.CollectionException;
import com.drabenix.error.server.DatabaseErrorException;
import com.drabenix.error.server.InvalidLongTermLockOnAdminObjectException;
import com.drabenix.server.collections.Collection;
import com.drabenix.server.collections.CollectionInstanceFactory;
import com.drabenix.server.customfunction.AbstractCustomFunctionAdapter;
import com.drabenix.server.entryid.ExternalEntryId;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.names.Id;
import com.drabenix.server.security.TLSPermission;
import com.drabenix.server.security.TLSPermissionConstant;
import com.drabenix.xquery.QueryRuntime;

public abstract class AbstractLongtermLockAdapter extends AbstractCustomFunctionAdapter {

	/**
	 * This field is shared with subclasses. It is null until setDocumentInternalEntryId runs, and
	 * subclasses may clear it after each execution.
	 */
	protected InternalEntryId m_documentInternalEntryId;

	protected boolean documentExist(QueryRuntime runtime) throws TLException {
		boolean documentExist = false;

		// When the id carries Id.NO_ID as its document id, the method returns false without
		// opening the collection. Otherwise it asks the owning collection whether that document
		// exists.
		if(Id.NO_ID.equals(m_documentInternalEntryId.getDocumentId()) == false) {
			Collection collection = CollectionInstanceFactory.getCollection(m_documentInternalEntryId.getCollectionId());
			documentExist = collection.documentExists(runtime, m_documentInternalEntryId.getDocumentId());
		}

		return documentExist;
	}

	protected void verifyNotAdminDatabase() throws InvalidLongTermLockOnAdminObjectException {
		// The check compares the database id string with the literal "admin". Any other database
		// passes.
		if ("admin".equals(m_documentInternalEntryId.getDatabaseId().getId())) {
			throw new InvalidLongTermLockOnAdminObjectException();
		}
	}


	protected void verifyHasPermissionToDoLockOperation() throws CollectionException, DatabaseErrorException {
		// Lock operations require document-update permission on the collection that holds the
		// document. The permission check throws if the current caller lacks it.
		Collection collection = CollectionInstanceFactory.getCollection(m_documentInternalEntryId.getCollectionId());
		TLSPermission.checkPermission(new TLSPermission(collection.getPermissions(),
					  TLSPermissionConstant.DOCUMENT_UPDATE_PERMISSION));
	}

	protected void setDocumentInternalEntryId(QueryRuntime runtime, String documentUri) throws TLException {
		// The URI is resolved against the runtime into an ExternalEntryId first, and then
		// converted into the internal form used by the collection lookups.
		m_documentInternalEntryId = new InternalEntryId(new ExternalEntryId(runtime, documentUri));
	}

}
