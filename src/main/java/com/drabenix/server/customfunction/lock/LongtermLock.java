/*
 * Places a long-term lock on one document inside an internal transaction. On a publisher, it also
 * records the lock in the transactional redo log. Argument 0, the document URI, sets the inherited
 * entry id and, on a publisher, starts a redo header carrying that URI. execute checks
 * preconditions in this order: a bounding transaction, a writable system, a non-admin database,
 * update permission and document existence. It then opens an internal transaction and sets the
 * lock through the document's first custom function. The boolean result is written out and, on a
 * publisher, the redo entry is completed before commit. Every failure rolls back the transaction.
 * The per-call fields are cleared afterwards.
 */
package com.drabenix.server.customfunction.lock;

import com.drabenix.error.TLException;
import com.drabenix.error.server.CustomFunctionException;
import com.drabenix.error.server.TLSAccessDeniedException;
import com.drabenix.error.tlx.DocumentIdDoesNotExistException;
import com.drabenix.server.Server;
import com.drabenix.server.collections.Collection;
import com.drabenix.server.collections.CollectionInstanceFactory;
import com.drabenix.server.common.RequestStateManager;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.datasources.DataSourceFile;
import com.drabenix.server.replication.configuration.ReplicationImpl;
import com.drabenix.server.replication.redo.RedoConstants;
import com.drabenix.server.replication.redo.RedoLogManager;
import com.drabenix.server.replication.redo.header.TLXLongtermLockRedoHeader;
import com.drabenix.server.transaction.InternalTransactionHandler;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xquery.QueryRuntime;

import java.security.AccessControlException;

/**
 * This function is used to lock document in long-term
 *
 */
public class LongtermLock extends AbstractLongtermLockAdapter {

	public static final String FUNCTION_NAME ="lock";
	/**
	 * The redo header exists only on a publisher. It is created when argument 0 arrives and is
	 * cleared after each execute.
	 */
	private transient TLXLongtermLockRedoHeader m_redoHeader;
	/**
	 * This is the user id passed to setLongtermLock. It is null unless setUserId is called, and
	 * execute does not clear it.
	 */
	private String m_userId;


	public LongtermLock() {
		m_documentInternalEntryId = null;
		m_redoHeader = null;
	}

	@Override
	public void addStringParameter(QueryRuntime runtime, int index, String value) throws TLException {
		switch (index) {
		case 0:
			setDocumentInternalEntryId(runtime, value);
			// The header is created only on a publisher. It records the raw URI now, and the entry
			// id and user are filled in during execute.
			if (Server.isPublisher()) {
				m_redoHeader = new TLXLongtermLockRedoHeader(RedoConstants.LONG_TERM_LOCK_LEVEL, RedoConstants.LONGTERM_LOCK);
				m_redoHeader.setDocumentUri(value);
			}
			break;
		default:
			// Any index other than 0 throws a CustomFunctionException.
			CustomFunctionException exception = new CustomFunctionException();
			exception.setArguments("Invalid index. Expected value = 0. But found = " +
					index);
			throw exception;
		}
	}


	public void execute(QueryRuntime runtime, OutputSequence ostm) throws TLException {
		// All of these checks run before the internal transaction begins. A failure here therefore
		// throws without any rollback.
		assertRequestBoundedInTransactionRequired();
		ReplicationImpl.assertIfSystemIsInReadOnlyState();

		// cannot set long-term lock on admin database
		verifyNotAdminDatabase();

		verifyHasPermissionToDoLockOperation();

		// A missing document, or a URI with no document id, raises
		// DocumentIdDoesNotExistException. The exception carries the document id string.
		if(documentExist(runtime) == false) {
			DocumentIdDoesNotExistException exception = new DocumentIdDoesNotExistException();
			exception.setArguments(m_documentInternalEntryId.getDocumentId().getId());
			throw exception;
		}

		TraceLogMessage.info("Executing custom function '" + FUNCTION_NAME + "' on given document entry id: " + m_documentInternalEntryId.toString());

		try {
			InternalTransactionHandler.getInstance().begin();
			// The lock call's boolean is converted to "true" or "false" and written as an
			// XSBoolean.
			char[] charResult = String.valueOf(setLongTermLock(runtime, m_userId)).toCharArray();
			ostm.storeTypedValue(new XSBoolean(charResult, 0, charResult.length));
			ostm.setComplete();
			// The redo user is the internal id of the current session's user, not m_userId. The
			// entry is added before commit, so it belongs to the same transaction.
			if (Server.isPublisher()) {
				m_redoHeader.setInternalEntryId(m_documentInternalEntryId.toString());
				m_redoHeader.setUserId(String.valueOf(RequestStateManager.getUserSession().getUser().getInternalId()));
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
			// Clearing these fields means the next call must supply argument 0 again.
			m_documentInternalEntryId = null;
			m_redoHeader = null;
		}
	}

	/**
	 * The method opens the document's file and sets the lock through the file's first custom
	 * function, cast to TLXDataSourceFileCustomFunction. The file is closed in the finally block
	 * only if it was opened.
	 */
	private boolean setLongTermLock(QueryRuntime runtime, String userId) throws TLException {
		boolean isLongTermLocked = false;
		Collection collection;
		DataSourceFile dsFile = null;

		collection = CollectionInstanceFactory.getCollection(m_documentInternalEntryId.getCollectionId());
		try {
			dsFile = collection.openFile(runtime, m_documentInternalEntryId.getDocumentId());
			isLongTermLocked = ((TLXDataSourceFileCustomFunction)(dsFile.getCustomFunctions()[0].getCustomFunction())).getTLXDataSourceFile().setLongtermLock(userId);
		} finally {
			if (dsFile != null)
				dsFile.close(runtime);
		}

		return isLongTermLocked;
	}

	/**
	 * 
	 * @param userId user id
	 */
	public void setUserId(String userId) {
		// The stored value is read by the next execute.
		m_userId = userId;
	}

}
