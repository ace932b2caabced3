package com.drabenix.server.dsa.tlx.jni;

import com.drabenix.error.TLException;
import com.drabenix.error.server.EntryIdException;
import com.drabenix.error.tlx.DocumentIdAlreadyExistException;
import com.drabenix.error.tlx.DocumentIdDoesNotExistException;
import com.drabenix.error.tlx.FieldFileCreateException;
import com.drabenix.error.tlx.FieldFileDeleteException;
import com.drabenix.error.tlx.FieldReadException;
import com.drabenix.error.tlx.NativeQueryException;
import com.drabenix.error.tlx.QueryDocumentLockException;
import com.drabenix.error.tlx.QueryErrorOnVerifyDocumentExistenceException;
import com.drabenix.error.tlx.UnknownFieldException;
import com.drabenix.error.tlx.UnknownFieldFileException;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.database.storage.xds.TLXFile;
import com.drabenix.server.database.storage.xds.TLXQueryConstants;
import com.drabenix.server.database.storage.xds.TLXResourceManager;
import com.drabenix.server.dsa.tlx.NativeField;
import com.drabenix.server.dsa.tlx.NativeFieldFile;
import com.drabenix.server.dsa.tlx.TLXConstants;
import com.drabenix.server.entryid.ExternalEntryId;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.jni.Field;
import com.drabenix.server.jni.JXQueryException;
import com.drabenix.server.jni.QueryOperationType;
import com.drabenix.server.jni.TLXNativeQuery;
import com.drabenix.server.jni.pool.JniQueryPool;
import com.drabenix.server.names.DocumentId;
import com.drabenix.server.names.Id;
import com.drabenix.server.query.metanodes.TLSMetaNode;
import com.drabenix.util.IntObjectMap;

/**
 * A field file over one document of a collection. open() acquires the collection file and a pooled
 * query, and close() releases both. Fields are cached by number until close.
 */
public class TLXFieldFile implements NativeFieldFile, TLXMetaDataFields,
		QueryOperationType, TLXConstants, TLXQueryConstants {
	// data model version not set
	private final static int DATA_MODEL_VERSION_UNSET = 0;

	private TLXNativeQuery m_query;
	private TLXFile m_collectionFile;

	private boolean m_canWrite;
	private boolean m_isInsert;
	private int m_queryOperationType;
	private IntObjectMap<NativeField> m_nativeFields;

	private boolean m_errorOccurred;

	private boolean m_isEngineReady;
	private boolean m_isOpen;
	private InternalEntryId m_internalEntryId;
	private int m_lockTypeOnRead;

	private boolean m_isPartialUpdate;

	private int m_constraintSetCounter;
	private boolean m_queryOverwriteInUpdate;
	private int m_dataModelVersion;
	private boolean m_applyGlobalIndexRequired;
	private boolean m_applyInMemoryIndex;

	// ********************
	// PUBLIC OPERATIONS *
	// ********************

	/**
	 * TLXFieldFile Constructor. The query is NOT opened in this step.
	 * 
	 * @param id
	 */
	public TLXFieldFile(InternalEntryId id) {
		// Defaults are lockTypeOnRead 4, no partial update, queryOverwriteInUpdate true, and no
		// global or in-memory index.
		this(id, 4);
	}

	/**
	 * TLXFieldFile Constructor. The query is NOT opened in this step.
	 * 
	 * @param id
	 * @param lockTypeOnRead
	 */
	public TLXFieldFile(InternalEntryId id, int lockTypeOnRead) {
		this(id, lockTypeOnRead, false, true);
	}

	/**
	 * TLXFieldFile Constructor. The query is NOT opened in this step.
	 * 
	 * @param id
	 * @param isPartialUpdate
	 *            flag indicating whether this query will do a partial update
	 * @param queryOverwriteInUpdate
	 */
	public TLXFieldFile(InternalEntryId id, boolean isPartialUpdate,
			boolean queryOverwriteInUpdate) {
		this(id, 4, isPartialUpdate,
				queryOverwriteInUpdate);
	}

	public TLXFieldFile(InternalEntryId id, boolean isPartialUpdate,
			boolean queryOverwriteInUpdate, boolean applyGlobalIndexRequired,
			boolean applyInMemoryIndex) {
		this(id, 4, isPartialUpdate,
				queryOverwriteInUpdate, applyGlobalIndexRequired,
				applyInMemoryIndex);
	}

	/**
	 * TLXFieldFile Constructor. The query is NOT opened in this step.
	 * 
	 * @param id
	 * @param lockTypeOnRead
	 * @param isPartialUpdate
	 *            flag indicating whether this query will do a partial update
	 * @param queryOverwriteInUpdate
	 */
	public TLXFieldFile(InternalEntryId id, int lockTypeOnRead,
			boolean isPartialUpdate, boolean queryOverwriteInUpdate) {
		this(id, lockTypeOnRead, isPartialUpdate, queryOverwriteInUpdate,
				false, false);
	}

	public TLXFieldFile(InternalEntryId entryId, int lockTypeOnRead,
			boolean isPartialUpdate, boolean queryOverwriteInUpdate,
			boolean applyGlobalIndexRequired, boolean applyInMemoryIndex) {
		// The assert is checked only when assertions are enabled. Otherwise a null id fails on
		// first use.
		assert entryId != null;
		m_internalEntryId = entryId;

		m_nativeFields = new IntObjectMap<NativeField>();
		m_collectionFile = null;

		m_errorOccurred = false;
		m_isEngineReady = false;
		m_isOpen = false;
		m_lockTypeOnRead = lockTypeOnRead;
		m_constraintSetCounter = 0;
		m_isPartialUpdate = isPartialUpdate;
		m_queryOverwriteInUpdate = queryOverwriteInUpdate;
		// getDataModelVersion returns 2 until initEngine replaces it with the collection file's
		// version.
		m_dataModelVersion = 2;
		m_applyGlobalIndexRequired = applyGlobalIndexRequired;
		m_applyInMemoryIndex = applyInMemoryIndex;
	}

	public final TLXNativeQuery getNativeQueryObject() {
		return m_query;
	}

	/**
	 * Return true if the field file is open false otherwise
	 * 
	 * @return true or false
	 */
	public final boolean isOpen() {
		return m_isOpen;
	}

	/**
	 * @return isInsert if field file is opened for insert
	 */
	public final boolean isInsert() {
		return m_isInsert;
	}

	/**
	 * Purpose: Gets native field corresponding to <b>fieldNumber</b>
	 * 
	 * @param fieldNumber
	 *            - an unique Id of field to get field from
	 * @param node
	 *            user defined concrete definition of field
	 * 
	 * @return native field with settings according to <b>node</b> section
	 *         definition
	 */
	public NativeField getField(int fieldNumber, TLSMetaNode node)
			throws UnknownFieldException, FieldReadException {
		// We allow the engine to determine numeric fields validity.
		// Internal DTE fields are also allowed.
		if ((fieldNumber < 0) && (fieldNumber != Field.TOKEN_FIELD)) {
			Throwable e = new Throwable(
					"Field number cannot be negative. [" + fieldNumber + "]");
			throw new UnknownFieldException(e);
		}

		// Fields can be created only after initEngine ran the query successfully. After close this
		// always throws.
		if (!m_isEngineReady) {
			Throwable e = new Throwable("Query engine is not ready.");
			throw new FieldReadException(e);
		}

		// A field is created once per number. Later calls return the cached field and ignore the
		// node passed in.
		NativeField field = m_nativeFields.get(fieldNumber);
		if (field == null) {
			// if field was not retrieved yet - create it and store it
			int constraintSetNumber = -1;
			// Only writable files give unique-constraint nodes a constraint set number, counting
			// 0, 1, 2 in order of first request. All other fields get -1.
			if ((m_canWrite) && (node != null) && (node.isUniqueConstraint())) {
				constraintSetNumber = getNextConstraintSetNumber();
			}

			field = new TLXField(
					m_query,
					fieldNumber,
					m_applyInMemoryIndex == true ? -90
							: -1, !m_canWrite,
					!m_isInsert, node, constraintSetNumber);
			m_nativeFields.put(fieldNumber, field);
		}

		return field;
	}

	/*
	 * Open the file for reading or writing
	 * 
	 * @param uniqueId unique Id
	 * 
	 * @param canWrite in case of true, the field file will be open for write.
	 * In other case, the field file will be open for read
	 * 
	 * @param isInsert true - insert operation, false - update operation
	 */
	public void open(String uniqueId, boolean canWrite, boolean isInsert,
        int requestedOperation)
		throws UnknownFieldFileException, FieldFileCreateException,
			DocumentIdDoesNotExistException, DocumentIdAlreadyExistException,
			NativeQueryException {

		// An update or read needs a non-empty id. An insert may pass null or "" and take the id
		// the engine assigns after running (see setUniqueId).
		if ((!isInsert) && (!isValidateUniqueId(uniqueId))) {
			UnknownFieldFileException e = new UnknownFieldFileException();
			e.setArguments("Invalid unique id (i,e. null id ) given for non inserting operation.");
			throw e;
		}
		
		try {
			// set the document id only if the uniqueId coming from the
			// request is valid
			if (isValidateUniqueId(uniqueId)) {
				m_internalEntryId.setDocumentId(new DocumentId(
						m_internalEntryId.getCollectionId(), uniqueId));
			}
		} catch (TLException e) {
			FieldFileCreateException e1 = new FieldFileCreateException(e);
			e1.setArguments(uniqueId);
			throw e1;
		}
		
		// These are set before initEngine because setQueryOperationType and
		// checkingUniqueIdFromRequest read them. m_isOpen must already be true so a failure inside
		// initEngine can release resources through close.
		m_canWrite = canWrite;
		m_isInsert = isInsert;
		m_isOpen = true;

		initEngine(requestedOperation);

	}

	/*
	 * Open the file for reading or writing
	 * 
	 * @param uniqueId unique Id
	 * 
	 * @param canWrite in case of true, the field file will be open for write.
	 * In other case, the field file will be open for read
	 * 
	 * @param isInsert true - insert operation, false - update operation
	 */
	public void open(String uniqueId, boolean canWrite, boolean isInsert)
    throws UnknownFieldFileException, FieldFileCreateException,
        DocumentIdDoesNotExistException, DocumentIdAlreadyExistException,
        NativeQueryException
  {
    // With requestedOperation 0, a non-overwriting update picks operation 13 only when the data
    // model version is 2.
    open(uniqueId, canWrite, isInsert, 0);
  }

	// ******************************************************************************************************
	// Open the field file for delete. Unlike open, this does not initialize
	// the engine and does not load the meta fields; it only acquires the
	// collection file and checks that the document exists.
	// *******************************************************************************************************
	public void openForDelete(String uniqueId)
			throws DocumentIdDoesNotExistException, FieldFileDeleteException,
			NativeQueryException {
		// Opening for delete is allowed only while closed. A second call throws before acquiring
		// anything.
		if (!m_isOpen) {
			// The collection file must be acquired first because the existence check queries it.
			// m_canWrite is still false here, so the check demands that the document exists.
			initCollectionOnOpenForDelete(); // Open the col-ext file
			boolean documentChecked = false;
			try {
				assertDocumentExistPriorDeleting(uniqueId); // Check Document is
															// present
				documentChecked = true;
			} finally {
				if (!documentChecked) {
					try {
						TLXResourceManager.getInstance().releaseTLXFile(
								m_collectionFile);
					} catch (TLException ext) {
						TraceLogMessage.error(ext);
					}
					m_collectionFile = null;
				}
			}
			m_isOpen = true;
			m_canWrite = true;
		} else {
			FieldFileDeleteException e = new FieldFileDeleteException();
			e.setArguments("Field file already open. Failed to open for deleting document: "
					+ uniqueId);
			throw e;
		}
	}

	/*
	 * Close the file
	 * 
	 * @param abortQuery - true if to abort query otherwise false
	 */
	public void close(boolean abortQuery) throws TLException {
		// Destroy the JX engine (if not closed already).
		destroyEngine(abortQuery);

		// Free up memory.
		m_nativeFields.clear();
		// Calling close on a closed file is harmless, because destroyEngine acts only while open.
		m_isOpen = false;
	}

	// **************************************************************************
	public void delete(boolean applyGlobalIndexRequired) throws TLException {
		m_applyGlobalIndexRequired = applyGlobalIndexRequired;
		doDelete();
	}

	/*
	 * Delete the file
	 */
	public void delete() throws FieldFileDeleteException {
		m_applyGlobalIndexRequired = false;
		doDelete();
	}

	/**
	 * The delete runs on its own pooled query, not m_query. That query and the collection file are
	 * released whether the delete succeeds or fails.
	 */
	protected void doDelete() throws FieldFileDeleteException {
		FieldFileDeleteException e = null;

		// Check whether the file was opened before
		if (!m_isOpen || !m_canWrite) {
			e = new FieldFileDeleteException();
			e.setArguments("Document [ "
					+ getExternalRepresentation()
					+ "  ] cannot be deleted since it is set for read only.");
			throw e;
		}

		TLXNativeQuery query = null;

		try {
			query = JniQueryPool.getInstance().acquire(
					m_collectionFile);

			if (m_applyGlobalIndexRequired) {
				query.setApplyDataToGlobalIndex();
			}

			query.addCondition(0, Field.ITEMID_FIELD,
					NO_CONVERSION, 12, 1, m_internalEntryId.getDocumentId().getId(), NO_SECOND_OPERAND);
			query.setLockOption(1);

			// A false run result is reported with the exception mapped from code -276.
			if (!query.run(4)) {
				e = new FieldFileDeleteException(TLXNativeErrorMap
						.getInstance().getQueryException(-276));
				e.setArguments(getExternalRepresentation());
				throw e;
			}
		} catch (JXQueryException ex) {
			NativeQueryException qEx = TLXNativeErrorMap.getInstance()
					.getQueryException(ex.getErrorCode());

			// Class names are compared exactly, so only QueryDocumentLockException itself, not a
			// subclass, gets the document id as argument.
			if (QueryDocumentLockException.class.getName().equals(
					qEx.getClass().getName())) {
				((QueryDocumentLockException) qEx)
						.setArguments(getExternalRepresentation());
			}

			e = new FieldFileDeleteException(qEx);
			e.setArguments(getExternalRepresentation());
			throw e;
		} catch (TLException ex1) {
			e = new FieldFileDeleteException(ex1);
			throw e;
		} finally {
			// The nested finally releases the collection file even when releasing the query
			// throws.
			try {
				try {
					JniQueryPool.getInstance().release(query);
				} finally {
					TLXResourceManager.getInstance().releaseTLXFile(
							m_collectionFile);
					m_collectionFile = null;
				}
			} catch (TLException ex) {
				e = new FieldFileDeleteException(ex);
			}

		}

		// A release failure is thrown here only when the delete itself succeeded. Otherwise the
		// exception from the try block propagates and the release failure is dropped.
		if (e != null) {
			throw e;
		}
	}

	/*
	 * Get external parsed document handle(id)
	 * 
	 * @return external format
	 */
	public String getUniqueId() {
		return m_internalEntryId.getDocumentId().getId();
	}

	public void target(String uniqueId) throws TLException {
		throw new UnsupportedOperationException();
	}

	public Id getParentCollectionId() {
		return m_internalEntryId.getCollectionId();
	}

	/**
	 * This applies only to inserts opened without a valid id: the id generated by the query is
	 * adopted. A failure is logged and, with assertions disabled, otherwise ignored.
	 */
	private void setUniqueId() {
		String id = m_internalEntryId.getDocumentId().getId();

		if (m_canWrite && m_isInsert && (!isValidateUniqueId(id))) {
			try {
				m_internalEntryId.setDocumentId(new DocumentId(m_internalEntryId.getCollectionId(), m_query.getUniqueId()));
			} catch (Exception e) {
				TraceLogMessage.error(e);
				assert false : e.getMessage();
			}
		}
	}

	// *******************
	// PRIVATE OPERATIONS *
	// *********************

	/*
	 * Init engine and initialize meta date fields
	 */
	private void initEngine(int requestedOperation)
		throws DocumentIdAlreadyExistException,
			DocumentIdDoesNotExistException, UnknownFieldFileException,
			NativeQueryException {

		try {
			// acquire the TLX File
			m_collectionFile = TLXResourceManager.getInstance()
					.acquireTLXFile(
							m_internalEntryId
									.getEntryIdOfCollection());
			// The version must be read before setQueryOperationType, which uses it to choose
			// operation 13.
			m_dataModelVersion = m_collectionFile.getDataModelVersion();

			setQueryOperationType(requestedOperation);
			// Existence is checked before a query is acquired, so a duplicate insert or a missing
			// document costs no pooled query.
			checkingUniqueIdFromRequest(m_collectionFile);

			// acquire a query using m_collectionFile
			m_query = JniQueryPool.getInstance().acquire(m_collectionFile);

			if (m_applyGlobalIndexRequired) {
				m_query.setApplyDataToGlobalIndex();
			}

			m_query.addCondition(0, Field.ITEMID_FIELD, NO_CONVERSION, 12, 1, m_internalEntryId.getDocumentId().getId(), NO_SECOND_OPERAND);
			setReadOnlyLockOptionAndOrSetOwner();
			initializeMetaFields();

			// For an insert (type 2) the entry id is attached only after run, once setUniqueId may
			// have filled in the generated id.
			if (m_queryOperationType != 2) {
				// set the m_internalEntryId onto
				// the query object for error
				// reporting
				m_query.setEntryIdOnErrorReport(m_internalEntryId);
			}

			// If run returns false, the finally block closes the file and open returns without an
			// exception. Later getField calls then throw FieldReadException.
			m_isEngineReady = m_query.run(m_queryOperationType);

			if (m_queryOperationType == 2) {
				setUniqueId();
				// set the m_internalEntryId onto
				// the query object for error
				// reporting
				m_query.setEntryIdOnErrorReport(m_internalEntryId);
			}
		} catch (DocumentIdDoesNotExistException ex1) {
			m_errorOccurred = true;
			throw ex1;
		} catch (DocumentIdAlreadyExistException ex2) {
			m_errorOccurred = true;
			throw ex2;
		} catch (NativeQueryException ex3) {
			m_errorOccurred = true;
			throw ex3;
		} catch (JXQueryException ex4) {
			m_errorOccurred = true;
			NativeQueryException qEx = TLXNativeErrorMap.getInstance()
					.getQueryException(ex4.getErrorCode());

			if (QueryDocumentLockException.class.getName().equals(
					qEx.getClass().getName())) {
				((QueryDocumentLockException) qEx)
						.setArguments(getExternalRepresentation());
			}

			throw qEx;
		} catch (TLException ex5) {
			m_errorOccurred = true;
			throw new UnknownFieldFileException(ex5);
		} finally {
			// if there were an exception - destroy everything
			// created before the exception
			if (!m_isEngineReady || m_errorOccurred) {
				try {
					close(true);
				} catch (TLException ex) {
					assert false : ex.getMessage();
				}
			}
		}
	}

	/**
	 * @throws JXQueryException
	 */
	private void setReadOnlyLockOptionAndOrSetOwner() throws JXQueryException {
		// Reads use m_lockTypeOnRead. Writes use lock option 9 for a partial update and 1
		// otherwise. Partial update is already cleared for inserts and reads by
		// setQueryOperationType.
		if (m_queryOperationType == 1) {
			m_query.setLockOption(m_lockTypeOnRead);
		} else {
			if (m_isPartialUpdate) {
				TraceLogMessage.info("EXCLUSIVE_READTHRU set for PU on: "
						+ m_internalEntryId.toString());
				m_query.setLockOption(9);
			} else {
				m_query.setLockOption(1);
			}
		}
	}

	private void destroyEngine(boolean abortQuery) throws TLException {
		// Close query only if the file was opened before
		if (m_isOpen) {
			try {
				if (abortQuery && (m_query != null)) {
					try {
						m_query.abort();
					} catch (JXQueryException ex) {
						throw (TLXNativeErrorMap.getInstance().getQueryException(ex.getErrorCode()));
					}
				}
			} finally {
				// Both release steps run even when abort throws. The abort error then propagates
				// after the releases.
				m_isEngineReady = false;
				try {
					JniQueryPool.getInstance().release(m_query);
					m_query = null;
				} finally {
					// release the TLX file
					if (m_collectionFile != null) {
						TLXResourceManager.getInstance().releaseTLXFile(
								m_collectionFile);
					}
					m_collectionFile = null;
				}

			}
		}
	}

	// ********************************************************************************
	private void initializeMetaFields() throws NativeQueryException,
	    UnknownFieldException, FieldReadException {
    // Meta fields bypass getField, so they never get a constraint set number. They are cached with
    // their own result ids.
    try {
      // the dynamic field is selected first, before the meta fields
      m_query.setDynamicResultId(m_query.addSelection(Field.DYNAMIC_FIELD,
          NO_CONVERSION, 12));

      // FIRST_DATA_FIELD is 6, so fields 1 to 5 are selected.
      for (int i = 1; i < FIRST_DATA_FIELD; i++) {
        int resultId = m_query.addSelection(new Field(i),
            NO_CONVERSION, 12);

        NativeField field = new TLXField(m_query, i, resultId,
            !m_canWrite, !m_isInsert);
        m_nativeFields.put(i, field);
      }
    } catch (JXQueryException jxe) {
      // The error flag makes initEngine's finally close as well. That second close is a no-op.
      m_errorOccurred = true;
      throw TLXNativeErrorMap.getInstance().getQueryException(
          jxe.getErrorCode());
    } finally {
      // if there were an exception - destroy everything
      // created before the exception 
      if (m_errorOccurred) {
        try {
          close(false);
        } catch (TLException e) {
          assert false : e.getMessage();
        }
      }
    }
	}

	// ******************************************************************************
	/*
	 * Checking the DocId from the request
	 */
	private void checkingUniqueIdFromRequest(TLXFile file)
			throws DocumentIdAlreadyExistException,
			DocumentIdDoesNotExistException, NativeQueryException {

		// 1. check whether the document already exist or not.
		boolean isDocumentPresent = isDocumentPresent(file);

		// An insert requires the document to be absent, and every other mode requires it to be
		// present. An invalid id counts as absent, so an insert without an id passes and a read or
		// update fails.
		if (m_canWrite && m_isInsert) {
			// 2. check the document already exist

			if (isDocumentPresent) {
				DocumentIdAlreadyExistException e = new DocumentIdAlreadyExistException();
				e.setArguments(getExternalRepresentation());
				throw (e);
			}
		} else {
			// 3. check the document exist
			if (!isDocumentPresent) {
				DocumentIdDoesNotExistException e = new DocumentIdDoesNotExistException();
				e.setArguments(getExternalRepresentation());
				throw (e);
			}
		}
	}

	// ******************************************************************************

	/**
	 * Check whether the document with the uniqueId
	 * m_internalEntryId.getDocumentId().getId() exists in the given file.
	 * Returns false if the uniqueId is not valid.
	 * 
	 * @param file
	 *            , The uniqueId will be checked against this file
	 */
	private boolean isDocumentPresent(TLXFile file)
			throws NativeQueryException {

		String uniqueId = m_internalEntryId.getDocumentId().getId();

		if (!isValidateUniqueId(uniqueId)) { // unique Id is not valid, could be
												// null
			return false;
		}

		try {
			return file.isItemPresent(uniqueId);
		} catch (TLException ex) {
			QueryErrorOnVerifyDocumentExistenceException e = new QueryErrorOnVerifyDocumentExistenceException(
					ex);
			e.setArguments(uniqueId);
			throw e;
		}
	}

	/*
	 * verify the uniqueId value
	 */
	private static boolean isValidateUniqueId(String value) {
		// Null and "" are invalid. A whitespace-only id counts as valid.
		return (value != null && (value.length() > 0));
	}

	/*
	 * init the query operation type
	 */
	private void setQueryOperationType(int requestedOperation) {

		// Insert gives 2, overwrite update 12, an update with requestedOperation 2 or data model
		// version 2 gives 13, any other update 3, and read 1.
		if (m_canWrite) {

			if (m_isInsert) {
				m_isPartialUpdate = false;
				m_queryOperationType = 2;
			} else if (m_queryOverwriteInUpdate) {
				m_queryOperationType = 12;
			} else if ((requestedOperation == 2)
					|| (m_dataModelVersion == 2)) {
				m_queryOperationType = 13;
			} else {
				m_queryOperationType = 3;
			}
		} else {
			m_isPartialUpdate = false; // disable partial update if opening in
										// in read-only mode
			m_queryOperationType = 1;
		}

	}

	public int getDataModelVersion() {
		return m_dataModelVersion;
	}

	/**
	 * Returns the <b>m_query</b> private member.
	 * 
	 * @return TLXNativeQuery - The value of <b>m_query</b>;
	 */
	public final TLXNativeQuery getNativeQuery() {
		return m_query;
	}

	/**
	 * This is used only for error arguments. It falls back to the document id, then the entry id,
	 * and returns "" on any other exception.
	 */
	private String getExternalRepresentation() {
		try {
			return new ExternalEntryId(m_internalEntryId).toString();
		} catch (EntryIdException e) {
			String externalRep = null;

			if (m_internalEntryId.getDocumentId() != null) {
				externalRep = m_internalEntryId.getDocumentId().toString();
			} else {
				externalRep = m_internalEntryId.toString();
			}
			return externalRep;
		} catch (Exception e) {
			return "";
		}
	}

	private void initCollectionOnOpenForDelete() throws FieldFileDeleteException {
		
		try {
			m_collectionFile = TLXResourceManager.getInstance()
					.acquireTLXFile(
							m_internalEntryId
									.getEntryIdOfCollection());
		} catch (TLException ex) {
			// When acquisition throws, m_collectionFile still holds its earlier value, and that
			// earlier file is released here.
			if (m_collectionFile != null) {
				try {
					TLXResourceManager.getInstance().releaseTLXFile(
							m_collectionFile);
				} catch (TLException ext) {
					TraceLogMessage.error(ext);
				}
			}
			FieldFileDeleteException fe = new FieldFileDeleteException(ex);
			throw fe;
		}
	}

	private void assertDocumentExistPriorDeleting(String uniqueId)
			throws DocumentIdDoesNotExistException, FieldFileDeleteException {
		if (!isValidateUniqueId(uniqueId)) { // unique Id is not valid, could be
												// null
			DocumentIdDoesNotExistException e = new DocumentIdDoesNotExistException();
			e.setArguments("Open file for delete error due to invalid unique id (i,e. null-id ) given.");
			throw e;
		}

		try {
			// set the document id
			m_internalEntryId.setDocumentId(new DocumentId(m_internalEntryId
					.getCollectionId(), uniqueId));

			// 1. check whether the document already exist or not.
			checkingUniqueIdFromRequest(m_collectionFile);
		} catch (DocumentIdDoesNotExistException ed) {
			TraceLogMessage.error(ed);
			throw ed;
		} catch (TLException ex1) {
			FieldFileDeleteException fe = new FieldFileDeleteException(ex1);
			fe.setArguments(uniqueId);
			throw fe;
		}
	}

	/**
	 * Numbers start at 0 per instance and are not reset by close.
	 */
	private synchronized int getNextConstraintSetNumber() {
		return m_constraintSetCounter++;
	}
}
