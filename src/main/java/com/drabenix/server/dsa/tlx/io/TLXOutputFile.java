/*
 * Writes one document into a collection through a native query. open (or target) gets the
 * collection file from a TLXFilePool or TLXResourceManager, decides between insert and update,
 * checks document existence and license limits, then initEngine takes a query from JniQueryPool,
 * begins the write and advances it. getField then hands out output fields, cached per field
 * number, for the caller to fill, and the stream-event methods pass data to the same query. close
 * aborts or releases the query, and end returns the collection file, so the order is open,
 * getField and stream calls, close, then end.
 */
package com.drabenix.server.dsa.tlx.io;

import com.drabenix.error.TLException;
import com.drabenix.error.server.EntryIdException;
import com.drabenix.error.tlx.DocumentAlreadyExistsException;
import com.drabenix.error.tlx.DocumentIdAlreadyExistException;
import com.drabenix.error.tlx.DocumentIdDoesNotExistException;
import com.drabenix.error.tlx.DocumentInsertConstraintException;
import com.drabenix.error.tlx.DocumentInsertNotAllowedException;
import com.drabenix.error.tlx.FieldFileCreateException;
import com.drabenix.error.tlx.FieldReadException;
import com.drabenix.error.tlx.NativeQueryException;
import com.drabenix.error.tlx.QueryDocumentLockException;
import com.drabenix.error.tlx.QueryErrorOnVerifyDocumentExistenceException;
import com.drabenix.error.tlx.UnknownFieldException;
import com.drabenix.error.tlx.UnknownFieldFileException;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.database.storage.xds.TLXFile;
import com.drabenix.server.database.storage.xds.TLXResourceManager;
import com.drabenix.server.datasources.DataSourceFileParameters;
import com.drabenix.server.datasources.tlx.TLXFilePool;
import com.drabenix.server.dsa.tlx.AbstractNativeFieldFile;
import com.drabenix.server.dsa.tlx.NativeField;
import com.drabenix.server.dsa.tlx.jni.TLXNativeErrorMap;
import com.drabenix.server.entryid.EntryId;
import com.drabenix.server.entryid.ExternalEntryId;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.jni.Field;
import com.drabenix.server.jni.JXQueryException;
import com.drabenix.server.jni.TLXNativeQuery;
import com.drabenix.server.jni.pool.JniQueryPool;
import com.drabenix.server.license.LicenseManager;
import com.drabenix.server.names.DatabaseId;
import com.drabenix.server.names.DocumentId;
import com.drabenix.server.names.Id;
import com.drabenix.server.query.metanodes.TLSMetaNode;
import com.drabenix.server.xquery.io.TLXMetaDataOutputField;
import com.drabenix.server.xquery.io.TLXTokenKeyOutputField;
import com.drabenix.server.xquery.io.TLXTokenOutputField;
import com.drabenix.util.SparseArray;
import com.drabenix.util.Strings;
import com.drabenix.xquery.tlx.TLXQueryEnvironment;
import com.drabenix.xquery.tlx.TLXQueryLockType;
import com.drabenix.xquery.tlx.streaming.NodeCursorStream;

import java.nio.Buffer;

/**
 * Writer bound to one internal entry id; a reusable instance keeps its open flag across a
 * non-aborting close, so the next open skips acquiring the collection file again.
 */
public class TLXOutputFile extends AbstractNativeFieldFile {

   /**
    * Initial capacity of the sparse field cache.
    */
   protected static final int DEFAULT_FIELD_ARRAY_LENGTH = 256;

   /**
    * Prefix to which the meta node's index is appended to form the constraint spec, e.g. index 7
    * gives "TU;;7".
    */
   protected static final String UNIQUE_INDEX_CONSTRAINT = "TU;;";

   /**
    * Final reference, but its document id is set in place by open and, for inserts without an id,
    * by initEngine.
    */
   protected final InternalEntryId m_internalEntryId;

   /**
    * Taken from JniQueryPool in initEngine and set to null by close, so every delegating method
    * needs a successful open first.
    */
   protected TLXNativeQuery m_query;

   /**
    * Output fields cached by field number; emptied on close.
    */
   protected final SparseArray m_nativeFields;

   /**
    * Acquired by open when not already open; returned by destroyEngine or end.
    */
   protected TLXFile m_collectionFile;

   /**
    * Constructor values that open may rewrite, either from the PQL parameters or through
    * determineInsertOrReplace.
    */
   protected boolean m_isInsert;
   protected boolean m_overwrite;

   /**
    * True only after the native query's next() succeeded; getField refuses to work while false.
    */
   protected boolean m_isEngineReady;
   protected boolean m_isOpen;

   /**
    * Both chosen by setQueryOperationType and passed to beginWrite.
    */
   protected int m_operationType;
   protected int m_lockType;
   /**
    * Source of constraint ids for unique-constraint fields; close does not reset it, so ids keep
    * rising on a reused instance.
    */
   protected int m_constraintSetCounter;

   /**
    * Id returned by beginWrite, handed to the metadata, token and token-key fields.
    */
   protected int m_dynamicResultId;

   protected TLXTokenOutputField m_tokenField;

   /**
    * When set, open chooses insert or update from whether the document already exists and skips
    * the existence checks.
    */
   protected boolean m_setForInsertOrReplace;

   protected boolean m_isReusable;

   /**
    * When null, collection files come from TLXResourceManager instead.
    */
   private TLXFilePool m_filePool;

   /**
    * When true, initEngine calls setApplyDataToGlobalIndex right after beginWrite.
    */
   private boolean m_applyGlobalIndexRequired;


   /**
    * Selects -90 instead of -1 as the last-but-one argument of the token field.
    */
   private boolean m_applyInMemoryIndex;


   /**
    * Shorthand with insert-or-replace, reuse, index flags and pool all off or null.
    */
   public TLXOutputFile(InternalEntryId internalEntryId, boolean isInsert, boolean overwrite) {
      this(internalEntryId, isInsert, overwrite, false);
   }

   public TLXOutputFile(InternalEntryId internalEntryId, boolean isInsert, boolean overwrite,
      boolean setForInsertOrReplace) {
      this(internalEntryId, isInsert, overwrite, setForInsertOrReplace, false);
   }

   public TLXOutputFile(InternalEntryId internalEntryId, boolean isInsert, boolean overwrite,
      boolean setForInsertOrReplace, boolean isReusable) {
      this(internalEntryId, isInsert, overwrite, setForInsertOrReplace, isReusable, false, false,
         null);
   }

   /**
    * Sets up state only; no collection file or query is acquired until open.
    */
   public TLXOutputFile(InternalEntryId internalEntryId, boolean isInsert, boolean overwrite,
      boolean setForInsertOrReplace, boolean isReusable, boolean applyGlobalIndexRequired,
      boolean applyInMemoryIndex, TLXFilePool filePool) {
      assert internalEntryId != null;
      m_internalEntryId = internalEntryId;
      m_isInsert = isInsert;
      m_overwrite = overwrite;
      m_setForInsertOrReplace = setForInsertOrReplace;
      m_nativeFields = new SparseArray(DEFAULT_FIELD_ARRAY_LENGTH);
      m_collectionFile = null;
      m_isEngineReady = false;
      m_isOpen = false;
      m_constraintSetCounter = 0;
      m_dynamicResultId = 0;
      m_tokenField = null;
      m_isReusable = isReusable;
      m_filePool = filePool;
      m_applyGlobalIndexRequired = applyGlobalIndexRequired;
      m_applyInMemoryIndex = applyInMemoryIndex;
   }

   /**
    * Like the other delegating methods, this needs m_query, which exists only between a successful
    * open and close.
    */
   public final void setLockModel(boolean lockThru) throws JXQueryException {
      m_query.setLockModel(lockThru);
   }

   public final void processStreamEvents(byte[] rxBytes, int rxBufferTop, int[] attributes,
      boolean containsAttributeEvents) throws JXQueryException {
      m_query.processStreamEvents(rxBytes, rxBufferTop, attributes, containsAttributeEvents);
   }

   public final void processStreamEvents(char[] rxChars, int rxCharsTop, int[] attributes,
      boolean containsAttributeEvents) throws JXQueryException {
      m_query.processStreamEvents(rxChars, rxCharsTop, attributes, containsAttributeEvents);
   }

   public final void processStreamEvents(Buffer rxUtf8BufferWithHexLengths, int relOffset,
      int[] attributes, boolean containsAttributeEvents, boolean containsHexLengthEvents)
      throws JXQueryException {
      m_query.processStreamEvents(rxUtf8BufferWithHexLengths, relOffset, attributes,
         containsAttributeEvents, containsHexLengthEvents);
   }

   public final int countFailedUpdates() throws JXQueryException {
      return m_query.countFailedUpdates();
   }

   public final NodeCursorStream createNodeCursorStream(TLXQueryEnvironment queryEnvironment)
      throws JXQueryException {
      return m_query.createNodeCursorStream(queryEnvironment);
   }

   public final boolean isOpen() {
      return m_isOpen;
   }

   public final boolean isInsert() {
      return m_isInsert;
   }

   public final TLXNativeQuery getNativeQuery() {
      return m_query;
   }

   /**
    * Fields are created lazily and cached until close. Example: the first call for field 5 with a
    * unique-constraint meta node takes constraint id 0, registers "TU;;" plus the index on the
    * query and caches TLXOutputField(5, metaNode, 0); a second call returns the cached field
    * without a new constraint.
    */
   @Override
   public final NativeField getField(int fieldNumber, TLSMetaNode metaNode)
      throws UnknownFieldException, FieldReadException {
      if (!m_isEngineReady) {
         Throwable cause = new Throwable("Query engine is not ready.");
         throw new FieldReadException(cause);
      }
      if (fieldNumber < 0 && fieldNumber != Field.TOKEN_FIELD) {
         Throwable cause =
            new Throwable("Field number cannot be negative. [" + fieldNumber + "]");
         throw new UnknownFieldException(cause);
      }
      // -90 is the only negative field number allowed: the token field
      if (fieldNumber == Field.TOKEN_FIELD) {
         if (m_tokenField == null) {
            // At most one token field per open, held apart from the sparse cache.
            m_tokenField =
               new TLXTokenOutputField(m_query, m_dynamicResultId, fieldNumber, metaNode,
                  m_applyInMemoryIndex ? -90 : -1, isInsert());
         }
         return m_tokenField;
      }
      TLXOutputField nativeField = (TLXOutputField) m_nativeFields.elementAt(fieldNumber);
      if (nativeField == null) {
         // -1 means the field has no constraint.
         int constraintId = -1;
         if (metaNode != null && metaNode.isUniqueConstraint()) {
            try {
               // Post-increment: the first unique field gets 0, the next 1.
               constraintId = m_constraintSetCounter++;
               m_query.createConstraint(constraintId, UNIQUE_INDEX_CONSTRAINT
                  + metaNode.getIndex());
            } catch (JXQueryException ex) {
               throw new UnknownFieldException(ex);
            }
         }
         // Field 1 becomes the metadata field, field 2 the token-key field, and every other number
         // a plain output field.
         if (fieldNumber == 1) {
            nativeField = new TLXMetaDataOutputField(m_query, m_dynamicResultId);
         } else {
            if (fieldNumber == 2) {
               nativeField =
                  new TLXTokenKeyOutputField(m_query, m_dynamicResultId, fieldNumber, metaNode,
                     -1, isInsert());
            } else {
               nativeField =
                  new TLXOutputField(fieldNumber, metaNode, constraintId);
            }
         }
         m_nativeFields.set(fieldNumber, nativeField);
      }
      return nativeField;
   }

   public void open(String uniqueId) throws TLException {
      open(uniqueId, false, false, null);
   }

   /**
    * Sets the document id, checks existence, then starts the engine; m_isOpen becomes true only if
    * initEngine returns normally.
    */
   public void open(String uniqueId,
      boolean isInsertDeterminedByPqlQuery,
      boolean isInsertCommand,
      DataSourceFileParameters dataSourceFileParameters)
      throws TLException {
      // Here dataSourceFileParameters must be non-null, since its flags replace the constructor
      // values.
      if (isInsertDeterminedByPqlQuery) {
         m_isInsert = isInsertCommand;
         m_overwrite = dataSourceFileParameters.isQueryOverwrite();
         m_setForInsertOrReplace = dataSourceFileParameters.isSetForInsertOrReplace();
      }
      // Failure to get the collection file is reported as FieldFileCreateException carrying the
      // unique id.
      if (!isInsertDeterminedByPqlQuery && !m_isOpen) {
         try {
            if (m_filePool != null) {
               m_collectionFile = m_filePool.checkOut(m_internalEntryId);
            } else {
               m_collectionFile =
                  TLXResourceManager
                     .getInstance().acquireTLXFile(m_internalEntryId);
            }
         } catch (TLException ex) {
            FieldFileCreateException e = new FieldFileCreateException(ex);
            e.setArguments(uniqueId);
            throw e;
         }
      }

      {
         // Needs m_collectionFile, so it must follow the acquisition above.
         determineInsertOrReplace(uniqueId);
      }
      // Insert: the license check runs first; with an empty id the document id is left for
      // initEngine to take from the engine.
      if (m_isInsert) {
         verifyNumberDocumentsConstraint();
         if (Strings.lengthOf(uniqueId) > 0) {
            m_internalEntryId
               .setDocumentId(new DocumentId(m_internalEntryId.getCollectionId(), uniqueId));
            try {
               if (!m_setForInsertOrReplace && m_collectionFile.isItemPresent(uniqueId)) {
                  DocumentIdAlreadyExistException e = new DocumentIdAlreadyExistException();
                  e.setArguments(getExternalRepresentation());
                  throw e;
               }
            } catch (DocumentIdAlreadyExistException e) {
               throw e;
            } catch (TLException ex) {
               QueryErrorOnVerifyDocumentExistenceException e =
                  new QueryErrorOnVerifyDocumentExistenceException(ex);
               e.setArguments(uniqueId);
               throw e;
            }
         }
      } else {/* update */
         // An update cannot proceed without a document id.
         if (Strings.lengthOf(uniqueId) == 0) {
            UnknownFieldFileException e = new UnknownFieldFileException();
            e.setArguments("Invalid unique id (i,e. null id ) given for non inserting operation.");
            throw e;
         }
         m_internalEntryId
            .setDocumentId(new DocumentId(m_internalEntryId.getCollectionId(), uniqueId));
         try {
            // With insert-or-replace, determineInsertOrReplace has already chosen the mode by
            // existence, so this check is skipped.
            if (!m_setForInsertOrReplace && !m_collectionFile.isItemPresent(uniqueId)) {
               DocumentIdDoesNotExistException e = new DocumentIdDoesNotExistException();
               e.setArguments(getExternalRepresentation());
               throw e;
            }
         } catch (DocumentIdDoesNotExistException e) {
            throw e;
         } catch (TLException ex) {
            QueryErrorOnVerifyDocumentExistenceException e =
               new QueryErrorOnVerifyDocumentExistenceException(ex);
            e.setArguments(uniqueId);
            throw e;
         }
      }
      initEngine();
      m_isOpen = true;
   }

   /**
    * The finally block resets field caches and engine state even when destroyEngine throws.
    * m_isOpen stays true only for a reusable file closed without abort, e.g. reusable and isAbort
    * false gives true, isAbort true gives false.
    */
   @Override
   public void close(boolean isAbort) throws TLException {
      try {
         destroyEngine(isAbort);
      } finally {
         m_nativeFields.clear();
         m_tokenField = null;
         m_isOpen = m_isReusable && !isAbort;
         m_isEngineReady = false;
         m_query = null;
      }
   }

   @Override
   public String getUniqueId() {
      // Relies on open having set the document id.
      return m_internalEntryId.getDocumentId().getId();
   }

   /**
    * Opens this file for the given document unless the query engine is already ready.
    */
   @Override
   public void target(String nextDocument) throws TLException {
      // Once the engine is ready, later targets are ignored until close clears the flag.
      if (!m_isEngineReady) {
         open(nextDocument);
      }
   }

   /**
    * Returns the collection file if this file is open.
    */
   @Override
   public void end(boolean forceClose) throws TLException {
      // After close, m_isOpen is still true only for a reusable file closed without abort, which
      // is the case destroyEngine leaves its collection file for this method to return.
      if (m_isOpen) {
         if (m_filePool != null) {
            m_filePool.checkIn(m_collectionFile);
         } else {
            TLXResourceManager.getInstance().releaseTLXFile(m_collectionFile);
            m_collectionFile = null;
         }
      }
   }

   /**
    * Must run after the collection file is acquired, since the non-overwrite update branch reads
    * its data model version.
    */
   protected void setQueryOperationType() throws TLException {
      if (m_isInsert) {
         m_operationType = 2;
         m_lockType = TLXQueryLockType.EXCLUSIVE;
      } else { /*update*/
         if (m_overwrite) {
            m_operationType = 12;
         } else {
            // An update without overwrite picks its operation type by the collection's data model
            // version. Every update takes the exclusive read-through lock.
            if (m_collectionFile.getDataModelVersion() == 2) {
               m_operationType = 13;
            } else {
               m_operationType = 3;
            }
         }
         m_lockType = TLXQueryLockType.EXCLUSIVE_READTHROUGH;
      }
   }

   /**
    * Order matters: the operation type must exist before beginWrite, and for inserts next() must
    * run before the engine-assigned id is read. On any failure, or if next() finds nothing, the
    * finally block sets m_isOpen so that close(true) really aborts and releases the query and
    * file, after which m_isOpen ends false.
    */
   protected void initEngine() throws TLException {
      boolean error = false;
      try {
         setQueryOperationType();
         Id collectionId = m_internalEntryId.getCollectionId();
         String uniqueId = m_internalEntryId.getDocumentId().getId();
         m_query = JniQueryPool.getInstance().acquire(m_collectionFile);
         m_dynamicResultId = m_query.beginWrite(uniqueId, m_operationType, m_lockType);
         if (m_applyGlobalIndexRequired)
            m_query.setApplyDataToGlobalIndex();

         if (m_isInsert) {
            m_isEngineReady = m_query.next();
            // An insert given no id receives one from the engine.
            if (Strings.lengthOf(uniqueId) == 0) {
               // take the id assigned to the inserted document
               DocumentId docId = new DocumentId(collectionId, m_query.getUniqueId());
               m_internalEntryId
                  .setDocumentId(docId);
            }

            m_query.setEntryIdOnErrorReport(m_internalEntryId);
         } else /*update*/
         {
            TraceLogMessage.info("EXCLUSIVE_READTHRU set for PU on: " + m_internalEntryId);
            m_query.setEntryIdOnErrorReport(m_internalEntryId);
            m_isEngineReady = m_query.next();
         }
      } catch (DocumentIdDoesNotExistException ex) {
         error = true;
         throw ex;
      } catch (DocumentIdAlreadyExistException ex) {
         error = true;
         throw ex;
      } catch (NativeQueryException ex) {
         error = true;
         throw ex;
      } catch (JXQueryException ex) {
         error = true;
         NativeQueryException ex2 =
            TLXNativeErrorMap.getInstance().getQueryException(ex.getErrorCode());
         if (QueryDocumentLockException.class.getName().equals(ex2.getClass().getName())) {
            ((QueryDocumentLockException) ex2).setArguments(
               getExternalRepresentation());
         } else if (DocumentAlreadyExistsException.class.getName()
            .equals(ex2.getClass().getName())) {
            ((DocumentAlreadyExistsException) ex2)
               .setArguments(getExternalRepresentation());
         }
         throw ex2;
      } catch (TLException ex) {
         error = true;
         throw new UnknownFieldFileException(ex);
      } finally {
         if (!(m_isEngineReady) || error) {
            m_isOpen = true;
            close(true);
         }
      }
   }

   /**
    * Does nothing unless open. The nested finally blocks make sure the query goes back to the pool
    * and, when required, the file is returned even if abort or release throws.
    */
   protected void destroyEngine(boolean isAbort) throws TLException {
      if (m_isOpen) {
         try {
            if (isAbort) {
               try {
                  if (m_query != null) {
                     m_query.abort();
                  }
               } catch (JXQueryException ex) {
                  // Thrown only after the finally blocks below have run.
                  throw TLXNativeErrorMap.getInstance().getQueryException(ex.getErrorCode());
               }
            }
         } finally {
            m_isEngineReady = false;
            try {
               JniQueryPool.getInstance().release(m_query);
               m_query = null;
            } finally {
               // A reusable file closed without abort keeps its collection file for the next
               // document.
               if (!m_isReusable || isAbort) {
                  if (m_filePool != null) {
                     m_filePool.checkIn(m_collectionFile);
                  } else {
                     TLXResourceManager.getInstance()
                        .releaseTLXFile(m_collectionFile);
                     m_collectionFile = null;
                  }
               }
            }
         }
      }
   }

   /**
    * Falls back from the external id to the document id, then the internal id when the external
    * form fails, and to an empty string on any other exception.
    */
   protected String getExternalRepresentation() {
      try {
         return new ExternalEntryId(m_internalEntryId).toString();
      } catch (EntryIdException ex) {
         if (m_internalEntryId.getDocumentId() != null) {
            return m_internalEntryId.getDocumentId().toString();
         }
         return m_internalEntryId.toString();
      } catch (Exception ex) {
         return "";
      }
   }

   public InternalEntryId getInternalRepresentation() {
      return m_internalEntryId;
   }

   /**
    * Only with insert-or-replace: an existing document becomes an overwriting update, a missing
    * one a plain insert.
    */
   private void determineInsertOrReplace(String docName) throws TLException {
      if (m_setForInsertOrReplace) {
         if (m_collectionFile.isItemPresent(docName)) {
            m_isInsert = false;
            m_overwrite = true;
         } else {
            m_isInsert = true;
            m_overwrite = false;
         }
      }
   }

   private void verifyNumberDocumentsConstraint() throws TLException {
      // License type 4 forbids inserts into any collection outside the admin database.
      if ((LicenseManager.getInstance().getLicenseType() == 4)
         && !DatabaseId.ADMIN_DATABASE.equals(m_collectionFile.getInternalEntryId().getParentEntryId())) {
         DocumentInsertNotAllowedException e = new DocumentInsertNotAllowedException();
         e.setArguments(EntryId.swap(m_collectionFile.getInternalEntryId()).toString());
         throw e;
      }

      // Counts both stored items and this file's insert batch counter; e.g. with 1000 stored items
      // the exception is thrown before the counter moves.
      if ((LicenseManager.getInstance().getLicenseType() == 2)
         && !DatabaseId.ADMIN_DATABASE.equals(m_collectionFile.getInternalEntryId().getParentEntryId())) {
         // this license type allows at most 1000 documents per collection
         if (m_collectionFile.countItems(0, true) >= 1000L
            || m_collectionFile.insertBatchCounter() >= 1000L) {
            DocumentInsertConstraintException e = new DocumentInsertConstraintException();
            e.setArguments(EntryId.swap(m_collectionFile.getInternalEntryId()).toString());
            throw e;
         }
         // Each allowed insert raises the batch counter checked above.
         m_collectionFile.insertIncreasement();
      }

   }

   @Override
   public Id getParentCollectionId() {
      return m_internalEntryId.getCollectionId();
   }

   @Override
   public final String toString() {
      // Flags are joined without separators, e.g.
      // "insert(true)overwrite(false)open(true)engine-ready(true)internal-id(...)".
      StringBuffer buffer = new StringBuffer();
      buffer.append("insert(").append(m_isInsert).append(")");
      buffer.append("overwrite(").append(m_overwrite).append(")");
      buffer.append("open(").append(m_isOpen).append(")");
      buffer.append("engine-ready(").append(m_isEngineReady).append(")");
      buffer.append("internal-id(").append(m_internalEntryId).append(")");
      return buffer.toString();
   }
}
