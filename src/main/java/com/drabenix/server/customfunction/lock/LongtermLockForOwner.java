/*
 * Places a long-term lock on one document on behalf of a named owner. Only admins may call it.
 * Argument 0 is the document URI and argument 1 identifies the owner. The owner is resolved to an
 * internal user id, and on a publisher it is also stored in the redo header. execute checks admin
 * rights, begins an internal transaction and sets the owner's lock through the document's first
 * custom function. It writes the boolean result and, on a publisher, adds the completed redo entry
 * before commit. Any failure rolls back. The document id, owner id and header are always reset at
 * the end. Unlike the plain lock function, no existence, admin-database or
 * permission-on-collection check is made here.
 */
package com.drabenix.server.customfunction.lock;

import com.drabenix.error.TLException;
import com.drabenix.error.server.CustomFunctionException;
import com.drabenix.error.server.TLSAccessDeniedException;
import com.drabenix.server.Server;
import com.drabenix.server.collections.Collection;
import com.drabenix.server.collections.CollectionInstanceFactory;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.customfunction.AbstractCustomFunctionAdapter;
import com.drabenix.server.datasources.DataSourceFile;
import com.drabenix.server.entryid.ExternalEntryId;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.replication.redo.RedoConstants;
import com.drabenix.server.replication.redo.RedoLogManager;
import com.drabenix.server.replication.redo.header.TLXLongtermLockRedoHeader;
import com.drabenix.server.security.TLSPermission;
import com.drabenix.server.transaction.InternalTransactionHandler;
import com.drabenix.server.user.UserInstanceFactory;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xquery.QueryRuntime;

import java.security.AccessControlException;

/**
 * This function is used to lock document in long-term on behalf of a given owner
 *
 */
public class LongtermLockForOwner extends AbstractCustomFunctionAdapter {

	public static final String FUNCTION_NAME = "lock-for-owner";
	private InternalEntryId m_documentInternalEntryId = null;
	/**
	 * Zero stands for no owner set. The constructor starts it at zero, and each execute resets it
	 * to zero.
	 */
	private int m_ownerInternalId;
	/**
	 * The header is created only on a publisher, when argument 0 arrives. It is cleared after each
	 * execute.
	 */
	private transient TLXLongtermLockRedoHeader m_redoHeader = null;


	public LongtermLockForOwner() {
		m_ownerInternalId = 0;
	}

	@Override
	public void addStringParameter(QueryRuntime runtime, int index, String value) throws TLException {
		switch (index) {
		case 0:
			// On a publisher the header is created here with the raw URI, so argument 0 must
			// arrive before argument 1.
			setDocumentInternalEntryId(runtime, value);
			if (Server.isPublisher()) {
				m_redoHeader = new TLXLongtermLockRedoHeader(RedoConstants.LONG_TERM_LOCK_LEVEL, RedoConstants.LONGTERM_LOCK_FOR_OWNER);
				m_redoHeader.setDocumentUri(value);
			}
			break;
		case 1:
			// The owner string is resolved through UserInstanceFactory to an internal id for the
			// lock. The redo header keeps the raw string instead. The assert enforces that
			// argument 0 came first, but only when assertions are enabled.
			setOwnerInternalId(value);
			if (Server.isPublisher()) {
				assert (m_redoHeader != null) : "Invalid redo log header";
				m_redoHeader.setUserId(value);
			}
			break;
		default:
			// Any index other than 0 or 1 throws a CustomFunctionException.
			CustomFunctionException exception = new CustomFunctionException();
			exception.setArguments("Invalid index. Expected value = 0 or 1. But found = " +
					index);
			throw exception;
		}
	}


	public void execute(QueryRuntime runtime, OutputSequence ostm) throws TLException {
		// only admin can execute this function
		TLSPermission.checkAdminPermission();

		// This log line dereferences the entry id, so argument 0 must have been given.
		TraceLogMessage.info("Executing custom function '" + FUNCTION_NAME + "' on given document entry id: " + m_documentInternalEntryId.toString());

		try {
			InternalTransactionHandler.getInstance().begin();
			char[] charResult = String.valueOf(setLongTermLock(runtime)).toCharArray();
			ostm.storeTypedValue(new XSBoolean(charResult, 0, charResult.length));
			ostm.setComplete();
			// The user was already placed in the header from argument 1. Only the entry id is
			// added here, before the entry is attached and completed within the transaction.
			if (Server.isPublisher()) {
				m_redoHeader.setInternalEntryId(m_documentInternalEntryId.toString());
				RedoLogManager.getTransactionalRedoLogEntry().addEntryHeader(m_redoHeader);
				RedoLogManager.getTransactionalRedoLogEntry().setComplete();
			}
			InternalTransactionHandler.getInstance().commit();
		}
		catch (TLException t) {
			InternalTransactionHandler.getInstance().rollback();
			throw t;
		}
		catch (AccessControlException a) {
			InternalTransactionHandler.getInstance().rollback();
			throw new TLSAccessDeniedException();
		}
		catch (Throwable t) {
			InternalTransactionHandler.getInstance().rollback();
			throw new TLException(t);
		}
		finally {
			// Resetting these fields means a later call must pass both arguments again.
			m_documentInternalEntryId = null;
			m_ownerInternalId = 0;
			m_redoHeader = null;
		}
	}

	private boolean setLongTermLock(QueryRuntime runtime) throws TLException {
		boolean isLongTermLocked = false;
		Collection collection;
		DataSourceFile dsFile = null;

		collection = CollectionInstanceFactory.getCollection(m_documentInternalEntryId.getCollectionId());
		try {
			dsFile = collection.openFile(runtime, m_documentInternalEntryId.getDocumentId());
			// The resolved owner id is handed to setLongtermLockForOwner on the file reached
			// through its first custom function. The file is closed in the finally block if it was
			// opened.
			isLongTermLocked = ((TLXDataSourceFileCustomFunction)(dsFile.getCustomFunctions()[0].getCustomFunction())).getTLXDataSourceFile().setLongtermLockForOwner(m_ownerInternalId);
		} finally {
			if (dsFile != null)
				dsFile.close(runtime);
		}

		return isLongTermLocked;
	}

	private void setDocumentInternalEntryId(QueryRuntime runtime, String documentUri) throws TLException {
		m_documentInternalEntryId = new InternalEntryId(new ExternalEntryId(runtime, documentUri));
	}

	/**
	 * Lock owner should be user id of owner
	 * @param userId user id
	 * @throws TLException tl exception
	 */
	private void setOwnerInternalId(String userId) throws TLException {
		// The owner string is looked up through UserInstanceFactory, and only the user's internal
		// id is kept.
		m_ownerInternalId = UserInstanceFactory.getUser(userId).getInternalId();
	}

}
