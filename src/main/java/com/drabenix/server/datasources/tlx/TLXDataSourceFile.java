/*
 * Represents one stored document of a TLX-backed collection, identified by its InternalEntryId,
 * and gives access to it. It reads the document through a TLXInputSequence, sets and clears
 * long-term locks through TLXLongtermLock, deletes it through a native field file, and hands out
 * update processors. For writing, getOutputSourceForInsert and getOutputSourceForUpdate both go
 * through getOutputSourceForWrite. That method picks openWriteV3 for data model version 3 and
 * openWriteV2 for any other version. Each of those builds a chain of output sequences, wraps it in
 * a full-text sequence when the collection has a full-text index, and pushes a native query onto
 * the runtime's execution stack. close pops that entry, and end finishes the output file and
 * document writer that the version 3 path kept in fields.
 */
package com.drabenix.server.datasources.tlx;

import com.drabenix.error.TLException;
import com.drabenix.error.server.DataSourceFileDeleteException;
import com.drabenix.error.server.DataSourceFileUpdateException;
import com.drabenix.error.server.DataSourceFileUpdateFailedException;
import com.drabenix.error.server.DataSourceFileWriteException;
import com.drabenix.error.tlx.DocumentAlreadyLockedException;
import com.drabenix.error.tlx.DocumentIdAlreadyExistException;
import com.drabenix.error.tlx.DocumentIdDoesNotExistException;
import com.drabenix.error.tlx.NativeQueryException;
import com.drabenix.error.tlx.NoLongTermLockException;
import com.drabenix.error.tlx.NotLongTermLockOwnerException;
import com.drabenix.server.castor.NativeStorageData;
import com.drabenix.server.collections.Collection;
import com.drabenix.server.collections.CollectionInstanceFactory;
import com.drabenix.server.collections.Statistics;
import com.drabenix.server.common.RequestStateManager;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.customfunction.CustomFunctionFactory;
import com.drabenix.server.customfunction.lock.TLXDataSourceFileCustomFunction;
import com.drabenix.server.customfunction.lock.TLXDataSourceFileCustomFunctionFactory;
import com.drabenix.server.dataobjects.tlx.FullText;
import com.drabenix.server.datasources.AbstractDataSourceFile;
import com.drabenix.server.datasources.DataSourceFileParameters;
import com.drabenix.server.dsa.tlx.MetaData;
import com.drabenix.server.dsa.tlx.NativeFieldFile;
import com.drabenix.server.dsa.tlx.TLXNodeDefinitionList;
import com.drabenix.server.dsa.tlx.TLXWriterOutputSequence;
import com.drabenix.server.dsa.tlx.TokenPopulateNodeOutputSequence;
import com.drabenix.server.dsa.tlx.TokenWritable;
import com.drabenix.server.dsa.tlx.fieldtypes.DocumentMetaDataFieldType;
import com.drabenix.server.dsa.tlx.io.TLXOutputFile;
import com.drabenix.server.dsa.tlx.jni.TLXFieldFile;
import com.drabenix.server.entryid.EntryId;
import com.drabenix.server.entryid.ExternalEntryId;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.index.FullTextIndexListener;
import com.drabenix.server.index.fulltext.FullTextDiagnostics;
import com.drabenix.server.index.fulltext.FullTextIndex;
import com.drabenix.server.index.fulltext.PatternBasedFTOutputSequence;
import com.drabenix.server.io.EmptyDocumentOutputSequence;
import com.drabenix.server.io.NodeOutputSequenceBridge;
import com.drabenix.server.io.WriteOptions;
import com.drabenix.server.jni.TLXNativeQuery;
import com.drabenix.server.lock.TLXLongtermLock;
import com.drabenix.server.query.metanodes.MetaNodeList;
import com.drabenix.server.query.tlx.TLXNativeHandle;
import com.drabenix.server.replication.configuration.ReplicationImpl;
import com.drabenix.server.security.TLSPermission;
import com.drabenix.server.xquery.io.TLXTokenKeyWriter;
import com.drabenix.server.xquery.io.TLXTokenWriter;
import com.drabenix.server.xquery.update.NodeLevelDocumentWriter;
import com.drabenix.server.xquery.update.NodeLevelUpdateProcessor;
import com.drabenix.server.xquery.update.UpdateOutputSequence;
import com.drabenix.util.ExecutionStack;
import com.drabenix.util.ExecutionUnit;
import com.drabenix.util.SystemConstants;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.AbstractNodeOutputSequence;
import com.drabenix.xml.io.NodeOutputSequence;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.parser.semtex.NullOutputSequence;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.Writeable;
import com.drabenix.xquery.XQueryOptions;
import com.drabenix.xquery.fulltext.FullTextListener;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.LoadOptions;
import com.drabenix.xquery.tlx.TLXDefaultPropertyHandler;
import com.drabenix.xquery.tlx.TLXInputSequence;
import com.drabenix.xquery.tlx.update.NativeUpdateProcessor;
import com.drabenix.xquery.update.UpdateProcessor;

import java.io.IOException;

public class TLXDataSourceFile extends AbstractDataSourceFile
{
  /**
   * Registers a query option named use-insert-opt with XQueryOptions when the class is initialized
   * and keeps the returned QName.
   */
  static QName USE_INSERT_OPT = XQueryOptions.addOption(null, "use-insert-opt");

  /**
   * Source of the collection-wide resources used here: the full-text index, the file pool for
   * output files, and the document-existence check used by insert-or-replace.
   */
  private final TLXCollectionDataSource m_tlxCollectionDataSource;
  /**
   * Selects the write path: 3 goes to openWriteV3, and any other value goes to openWriteV2.
   */
  protected final int m_dataModelVersion;
  protected TLXNodeDefinitionList m_nodeDefinitionList;
  /**
   * Every native handle, lock, field file and output file in this class is built from this id, so
   * it must be non-null, as the constructor asserts.
   */
  protected InternalEntryId m_internalEntryId;
  /**
   * Its approximate last-content-change time is bumped when a write is opened, when an update
   * processor is created and ends, and on delete, including a failed delete.
   */
  protected Statistics m_statistics;

  /**
   * When true, initOutputFile and initDocumentWriter reopen or retarget the existing m_outputFile
   * and m_documentWriter instead of creating new ones.
   */
  private boolean m_isReusable;

  // Writer state used by the data model version 3 write path; reused when m_isReusable is set.
  private NodeLevelDocumentWriter m_documentWriter;
  /**
   * Set only by initOutputFile on the version 3 path and finished by end(). The output file
   * created in getUpdateProcessor is not stored here.
   */
  private TLXOutputFile m_outputFile;
  /**
   * The native query pushed onto the query's execution stack when a write is opened. close() pops
   * it and clears the field.
   */
  private ExecutionUnit m_executionUnit;

  /**
   * Builds a non-reusable instance, so each version 3 write creates a new output file and document
   * writer.
   */
  public TLXDataSourceFile(TLXCollectionDataSource tlxCollectionDataSource,
                           int dataModelVersion,
                           TLXNodeDefinitionList nodeDefinitionList,
                           InternalEntryId internalEntryId,
                           Statistics statistics)
  {
    this(tlxCollectionDataSource, dataModelVersion, nodeDefinitionList, internalEntryId, statistics, false);
  }

  public TLXDataSourceFile(TLXCollectionDataSource tlxCollectionDataSource,
                           int dataModelVersion,
                           TLXNodeDefinitionList nodeDefinitionList,
                           InternalEntryId internalEntryId,
                           Statistics statistics,
                           boolean isReusable)
  {
    // Checked only when assertions are enabled, so a null id otherwise fails later when the first
    // native object is built.
    assert internalEntryId != null;
    m_tlxCollectionDataSource = tlxCollectionDataSource;
    m_dataModelVersion = dataModelVersion;
    m_nodeDefinitionList = nodeDefinitionList;
    m_internalEntryId = internalEntryId;
    m_statistics = statistics;
    m_isReusable = isReusable;
    // Both start null, so the first version 3 write always constructs them, even when the instance
    // is reusable.
    m_documentWriter = null;
    m_outputFile = null;
  }


  /**
   * Builds a lazy input sequence over this document for the given data model version, using the
   * node definitions and the collection's full-text index. Nothing is read from storage here.
   */
  public InputSequence query(QueryRuntime runtime,
                             LoadOptions options, int lockMode)
      throws TLException
  {
    TLXInputSequence tlxInputSequence = new TLXInputSequence(runtime,
                                                             m_dataModelVersion,
                                                             new TLXNativeHandle(m_internalEntryId),
                                                             new TLXDefaultPropertyHandler(),
                                                             new MetaNodeList(m_nodeDefinitionList),
                                                             options,
                                                             new TLXDocumentURI(m_internalEntryId, false),
                                                             true,
                                                             m_tlxCollectionDataSource.getFullTextIndex());


    // 0 means no lock is requested
    if (lockMode != 0)
    {
      tlxInputSequence.setLockOption(lockMode, true);
    }

    return tlxInputSequence;
  }

  /**
   * Builds a new ownerless lock object on each call, so the state comes from the lock store and is
   * not cached in this object.
   */
  public boolean isLocked() throws TLException
  {
    TLXLongtermLock lock = new TLXLongtermLock(m_internalEntryId);
    return lock.isLocked();
  }

  /**
   * Asks the owner-bound lock whether the document is already locked. If it is, this throws
   * DocumentAlreadyLockedException carrying the document id. Otherwise it returns the result of
   * lock().
   */
  public boolean setLongtermLockForOwner(int ownerId) throws TLException
  {
    TLXLongtermLock lock = new TLXLongtermLock(m_internalEntryId, ownerId);
    if (lock.isLocked())
    {
      DocumentAlreadyLockedException e = new DocumentAlreadyLockedException();
      e.setArguments(m_internalEntryId.getDocumentId().getId());
      throw e;
    }
    return lock.lock();
  }

  /**
   * The login name is parsed as a decimal integer owner id, for example "42" gives owner 42, so a
   * non-numeric name throws NumberFormatException. A null name yields an ownerless lock. An
   * existing lock raises DocumentAlreadyLockedException with the document id instead of returning
   * false.
   */
  public boolean setLongtermLock(String loginName) throws TLException
  {
    TLXLongtermLock lock;

    if (loginName != null)
    {
      lock = new TLXLongtermLock(m_internalEntryId, Integer.valueOf(loginName).intValue());
    }
    else
    {
      lock = new TLXLongtermLock(m_internalEntryId);
    }

    if (lock.isLocked())
    {
      DocumentAlreadyLockedException e = new DocumentAlreadyLockedException();
      e.setArguments(m_internalEntryId.getDocumentId().getId());
      throw e;
    }
    else
    {
      return lock.lock();
    }
  }

  public boolean setLongtermLock() throws TLException
  {
    return setLongtermLock(null);
  }

  /**
   * Fails with NoLongTermLockException when no lock exists, and with NotLongTermLockOwnerException
   * when the caller may not remove it. Otherwise it returns the result of unlock().
   */
  public boolean removeLongtermLock() throws TLException
  {
    TLXLongtermLock lock = new TLXLongtermLock(m_internalEntryId);
    if (lock.isNotLock())
    {
      NoLongTermLockException e = new NoLongTermLockException();
      e.setArguments(m_internalEntryId.getDocumentId().getId());
      throw e;
    }

    // Unlocking is allowed only in three cases: the session user's login name equals the lock
    // owner's, the user is an admin, or the server is in subscriber or standby replication mode
    // and this session runs in replication mode.
    if (!RequestStateManager.getUserSession().
        getUser().getLoginName().equals(lock.getLockOwnerLogName()) &&
          ! (TLSPermission.isAdminUser())
   		&&  ! ((ReplicationImpl.getInstance().isInSubscriberMode() ||
        ReplicationImpl.getInstance().isInStandByMode()) &&  RequestStateManager.getUserSession().isInReplicationMode())         )
    {
      throw new NotLongTermLockOwnerException();
    }
    return lock.unlock();
  }

  /**
   * Returns a single factory whose function is bound to this file.
   */
  public CustomFunctionFactory[] getCustomFunctions()
  {
    // Hands this file on to the document-level lock functions (server/customfunction/lock).
    return new CustomFunctionFactory[] { new TLXDataSourceFileCustomFunctionFactory(new TLXDataSourceFileCustomFunction(this) {
      // Running this function directly always throws UNSUPPORTED_METHOD; its value lies in
      // carrying the bound file.
      public void execute(QueryRuntime queryRuntime, OutputSequence outputSequence) throws TLException {
        throw UNSUPPORTED_METHOD;
      }
    }) };
  }

  /**
   * A null argument leaves the current metadata unchanged. When the metadata carries a non-empty
   * instruction, stored values are first copied into it: source-related fields for true, the cache
   * timestamp for false. A read failure is rethrown unchecked because this method declares no
   * checked exceptions.
   */
  public void setReferenceMetaData(MetaData metaData)
  {
    if (metaData != null)
    {
      final XSBoolean instruction = metaData.getInstruction();

      if (instruction != XSBoolean.EMPTY)
      {
        try
        {
          metaData = readDocumentMetaDataFieldContents(metaData, true, instruction.getBooleanValue());
        }
        catch (TLException e)
        {
          throw new RuntimeException("Failure to referencing to the document meta data.", e);
        }
      }

      m_metaData = metaData;
    }
  }

  public InternalEntryId getInternalEntryId()
  {
    return m_internalEntryId;
  }

  /**
   * Prefers the external form of the id for display. Any exception while building it falls back to
   * the internal id.
   */
  protected EntryId displayUri()
  {
    EntryId uri;

    try
    {
      uri = new ExternalEntryId(m_internalEntryId);
    }
    catch (Exception e)
    {
      uri = m_internalEntryId;
    }
    return uri;
  }


  /**
   * Marks a content change now and again when the processor's end() finishes; the second mark sits
   * in a finally block, so it also happens when end() throws. Version 3 uses a node-level
   * processor writing to a new TLXOutputFile. Other versions use the native processor over the
   * given queriable and writeable.
   */
  public UpdateProcessor getUpdateProcessor(QueryRuntime runtime, Queriable queriable, Writeable writeable, WriteOptions options) throws TLException
  {
    m_statistics.updateApproximateLastContentChangeTime();
    if (m_dataModelVersion == 3)
    {
      // A local output file that is not kept in m_outputFile, so this class's end() does not
      // finish it.
      final TLXOutputFile outputFile = new TLXOutputFile(m_internalEntryId, false, false);
      final UpdateOutputSequence createXdmNodeOutputSequence = new UpdateOutputSequence(runtime, new MetaNodeList(m_nodeDefinitionList), outputFile, options);
      return new NodeLevelUpdateProcessor(createXdmNodeOutputSequence) {

        public final void end() throws TLException {
          try
          {
           super.end();
          }
          finally
          {
            m_statistics.updateApproximateLastContentChangeTime();
          }
        }
      };
    }
    else
    {
      return new NativeUpdateProcessor(queriable, writeable)
      {
        public final void end() throws TLException {
          try {
            super.end();
          } finally {
            m_statistics.updateApproximateLastContentChangeTime();
          }
        }
      };
    }
  }

  /**
   * Undoes the push made by openWriteV2 or openWriteV3. Clearing the field afterwards means a
   * second close pops nothing.
   */
  public void close(QueryRuntime queryRuntime)
  {
    if (m_executionUnit != null) {
      ExecutionStack executionStack = queryRuntime.getExecutionStack();
      if (executionStack != null) {
        executionStack.pop(m_executionUnit);
      }
    }
    m_executionUnit = null;
  }

  public void delete(QueryRuntime queryRuntime, boolean schemaDeletion) throws DataSourceFileDeleteException
  {
    try
    {
      // Full-text data is looked up only when the collection has a data source. Its storage data
      // is then assumed to be NativeStorageData, and a failed cast is wrapped like any other
      // error.
      final Collection collection = CollectionInstanceFactory.getCollection(m_internalEntryId.getCollectionId());
      final FullText fullText = collection.getCollectionDataSource() != null
          ? ((NativeStorageData) collection.getStorageData()).getFullText()
          : null;

      final NativeFieldFile fieldFile = new TLXFieldFile(m_internalEntryId);
      fieldFile.openForDelete(m_internalEntryId.getDocumentId().getId());
      // Passes whether full-text data exists, so the native delete can act on it.
      fieldFile.delete(fullText != null);
    }
    catch (Exception e)
    {
      // Every failure, including runtime exceptions, is reported as DataSourceFileDeleteException.
      throw new DataSourceFileDeleteException(e);
    }
    finally
    {
      m_statistics.updateApproximateLastContentChangeTime();
    }
  }

  /**
   * Finishes the output file before the document writer. A TLException is only logged, and if the
   * output file fails, the writer's end is skipped. The fields are not cleared, so a reusable
   * instance keeps them for the next write.
   */
  public void end()
  {
    try
    {
      if (m_outputFile != null)
        m_outputFile.end(false);
      if (m_documentWriter != null)
        m_documentWriter.end();
    }
    catch (TLException e)
    {
      TraceLogMessage.error(e);
    }
  }

  /**
   * Picks the write path by data model version. A NativeQueryException passes through unchanged
   * because it is caught before the general TLException, which is wrapped as
   * DataSourceFileWriteException.
   */
  protected NodeOutputSequence getOutputSourceForWrite(DataSourceFileParameters parameters, boolean insert) throws DataSourceFileWriteException, NativeQueryException
  {
    try
    {
      return m_dataModelVersion == 3 ? openWriteV3(parameters, insert) :
          openWriteV2(parameters, insert);
    }
    catch (NativeQueryException e) {
      throw e;
    }
    catch (TLException e)
    {
      throw new DataSourceFileWriteException(e);
    }
  }

  /**
   * @see com.drabenix.server.datasources.DataSourceFile#getOutputSourceForUpdate(com.drabenix.server.datasources.DataSourceFileParameters)
   */
  public NodeOutputSequence getOutputSourceForUpdate(final DataSourceFileParameters parameters) throws DataSourceFileUpdateException, NativeQueryException
  {
    try
    {
      // A write failure during update is reported under the update exception type.
      return getOutputSourceForWrite(parameters, false);
    }
    catch (DataSourceFileWriteException e)
    {
      throw new DataSourceFileUpdateFailedException(e);
    }
  }

  /**
   * @see com.drabenix.server.datasources.DataSourceFile#getOutputSourceForInsert(com.drabenix.server.datasources.DataSourceFileParameters)
   */
  public NodeOutputSequence getOutputSourceForInsert(final DataSourceFileParameters parameters) throws DataSourceFileWriteException, NativeQueryException
  {
    return getOutputSourceForWrite(parameters, true);
  }

  /**
   * Opens the document's field file read-only and decodes field 1 into a new instance that
   * replaces m_metaData. It then copies some stored values into the given object: the source
   * last-update timestamp and last time-to-live when readSourceRelatedInfoOnly is true, otherwise
   * the cache last-update timestamp. The object returned is the one passed in, not the newly read
   * one.
   */
  private MetaData readDocumentMetaDataFieldContents(MetaData metaData, boolean readAllFields, boolean readSourceRelatedInfoOnly)
      throws TLException
  {
    final NativeFieldFile fieldFile = new TLXFieldFile(m_internalEntryId);

    DocumentMetaDataFieldType documentMetaDataFieldType = null;
    try
    {
      fieldFile.open(m_internalEntryId.getDocumentId().getId(), false, false);

      // field 1 holds the document meta data
      documentMetaDataFieldType = new DocumentMetaDataFieldType(fieldFile.getField(1, null),
                                                                SystemConstants.TLX_DEFAULT_ENCODING);
      m_metaData = newMetaData();

      documentMetaDataFieldType.readFieldType(m_metaData, readAllFields);
    }
    finally
    {
      try
      {
        // Close failures are only asserted and do not replace an exception already thrown from the
        // read. IOException from closing the field type is ignored.
        fieldFile.close(false);
      }
      catch (TLException e)
      {
        assert false : e.getMessage();
      }
      finally
      {
        if (documentMetaDataFieldType != null)
        {
          try
          {
            documentMetaDataFieldType.close();
          }
          catch (IOException e)
          {
          }
        }
      }
    }

    if (readSourceRelatedInfoOnly)
    {
      metaData.setSourceLastUpdateTimestamp(m_metaData.getSourceLastUpdateTimestamp());
      metaData.setLastTimeToLive(m_metaData.getLastTimeToLive());
    }
    else
    {
      metaData.setCacheLastUpdateTimestamp(m_metaData.getCacheLastUpdateTimestamp());
    }

    return metaData;
  }

  protected MetaData newMetaData()
  {
    return MetaData.newInstance();
  }

  /**
   * Reads stored metadata on first use. Inside the read, m_metaData is replaced by the decoded
   * instance, which supplies the validation version. m_metaData is non-null after this point, even
   * after a failure, so later calls return the cached value without reading again. A failure
   * returns 0.
   */
  public int getValidatingVersion()
  {
    if (m_metaData == null)
    {
      m_metaData = newMetaData();
      try
      {
        readDocumentMetaDataFieldContents(m_metaData, false, false);
      }
      catch (TLException e)
      {
        TraceLogMessage.error(e);
        assert false;

        return 0;
      }
    }

    return m_metaData.getValidationVersion();
  }

  private NodeOutputSequence openWriteV2(DataSourceFileParameters parameters, boolean insert) throws TLException
  {
    NodeOutputSequence outputSequence = null;
    final QueryRuntime queryRuntime = parameters.getQueryRuntime();

    // The field file is opened with the partial-update and query-overwrite flags taken from the
    // parameters.
    final TLXFieldFile fieldFile = new TLXFieldFile(m_internalEntryId, parameters.isPartialUpdate(), parameters.isQueryOverwrite());
    m_statistics.updateApproximateLastContentChangeTime();


    try
    {
      Collection collection = null;
      try
      {
        // An insert-or-replace of a document the collection holds overwrites it, as in TLXOutputFile.
        fieldFile.open(m_internalEntryId.getDocumentId().getId(), true, insert && !(parameters.isSetForInsertOrReplace()
            && m_tlxCollectionDataSource.documentExists(queryRuntime, m_internalEntryId.getDocumentId())));

        // Used only to tell the NullPointerException log message which lookup failed.
        collection = CollectionInstanceFactory.getCollection(m_internalEntryId.getCollectionId());

        FullTextIndex fullTextIndex = m_tlxCollectionDataSource.getFullTextIndex();

        AbstractNodeOutputSequence before;
        // With a full-text index and no query overwrite, the base sequence is a
        // TokenPopulateNodeOutputSequence over the field file. Otherwise it is a
        // TLXWriterOutputSequence that also receives the document metadata.
        if ((fullTextIndex != null) && !parameters.isQueryOverwrite())
        {
          before = new TokenPopulateNodeOutputSequence(m_dataModelVersion,
                                                       SystemConstants.IS_LITTLE_ENDIAN_SYSTEM,
                                                       fieldFile,
                                                       m_statistics);
        }
        else
        {
          // Falls back to a new metadata instance that is not stored back, unlike in openWriteV3.
          // Either way the validation version comes from the parameters.
          MetaData metaData = getReferenceMetaData();
          if (metaData == null)
          {
            metaData = MetaData.newInstance();
          }
          metaData.setValidationVersion(parameters.getValidationVersion());

          before = new TLXWriterOutputSequence(m_dataModelVersion,
                                               SystemConstants.IS_LITTLE_ENDIAN_SYSTEM,
                                               fieldFile,
                                               m_statistics,
                                               metaData);

          // Wraps the writer so it shares the writer's node write context. The flag is then
          // cleared so the wrapping applies only once for these parameters.
          if (parameters.isIndexPopulate())
          {
            EmptyDocumentOutputSequence nSequence = new EmptyDocumentOutputSequence(before);

            nSequence.setWriteContext(((TLXWriterOutputSequence) before).getNodeWriteContext());
            before = nSequence;
            parameters.setIsIndexPopulate(false);
          }
        }

        // The full-text sequence decorates the base sequence. The same listener, wrapped by
        // diagnostics for this entry, is set on the full-text sequence, and the unwrapped listener
        // is set as the base's field setter.
        if (fullTextIndex != null)
        {
          final FullTextIndexListener indexListener = new FullTextIndexListener(((TokenWritable) before).getTokenWriterNode(true, fullTextIndex.isInMemory()));
          final FullTextListener fullTextIndexListener = FullTextDiagnostics.applyDiagnostics(m_internalEntryId, indexListener);

          final PatternBasedFTOutputSequence nSequence = new PatternBasedFTOutputSequence(queryRuntime, fullTextIndex, fullTextIndexListener, parameters.isIndexPatternPopulate());

          ((TokenWritable) before).setFieldSetable(indexListener);

          nSequence.setListener(fullTextIndexListener);
          nSequence.decorate(before);
          outputSequence = nSequence;
        }
        else
        {
          outputSequence = before;
        }
      }
      catch (DocumentIdDoesNotExistException e)
      {
        queryRuntime.error(e);
        outputSequence = new NodeOutputSequenceBridge(NullOutputSequence.getInstance());
      }
      catch (DocumentIdAlreadyExistException e)
      {
        queryRuntime.error(e);
        outputSequence = new NodeOutputSequenceBridge(NullOutputSequence.getInstance());
      }
      catch (NullPointerException e)
      {
        // Reports which lookup failed by whether the collection had been found, then discards
        // output the same way.
        queryRuntime.getSystemLog().error("NPE from: " + (collection == null ? "collection" : "collection.getStorageData()."));
        queryRuntime.error(new TLException(e));
        outputSequence = new NodeOutputSequenceBridge(NullOutputSequence.getInstance());
      }
    }
    catch (NativeQueryException e) {
      throw e;
    }
    // The push happens on the error paths too, so close() must still be called after a null-sink
    // result.
    ExecutionStack executionStack = parameters.getQueryRuntime().getExecutionStack();
    if (executionStack != null) {
      m_executionUnit = fieldFile.getNativeQueryObject();
      executionStack.push(m_executionUnit);
    }

    return outputSequence;
  }

  private NodeOutputSequence openWriteV3(DataSourceFileParameters parameters, boolean insert) throws NativeQueryException, TLException
  {
    Collection collection;

    final QueryRuntime queryRuntime = parameters.getQueryRuntime();
    NodeOutputSequence outputSequence = null;

    // Supplies the prefix handler to the document writer.
    collection = CollectionInstanceFactory.getCollection(m_internalEntryId.getCollectionId());

    MetaData metaData = getReferenceMetaData();
    // A missing reference metadata object is created and stored through setReferenceMetaData, so
    // later writes reuse it.
    if (metaData == null) {
      metaData = MetaData.newInstance();
      setReferenceMetaData(metaData);
    }
    metaData.setValidationVersion(parameters.getValidationVersion());

    m_statistics.updateApproximateLastContentChangeTime();

    FullTextIndex fullTextIndex = m_tlxCollectionDataSource.getFullTextIndex();
    // With no full-text index, the output file must be initialized before the document writer,
    // because the writer targets m_outputFile. No key writer is given, so the writer's token
    // writer may be null.
    if (fullTextIndex == null)
    {
      initOutputFile(insert, parameters);
      initDocumentWriter(insert, collection, metaData, null);
      ExecutionStack executionStack = queryRuntime.getExecutionStack();
      if (executionStack != null) {
        m_executionUnit = m_outputFile.getNativeQuery();
        executionStack.push(m_executionUnit);
      }
      // Document insertion is started before the writer is handed out as the output sequence.
      m_documentWriter.beginDocumentInsert();
      outputSequence = m_documentWriter;
      if (parameters.isIndexPopulate())
      {
        outputSequence = new EmptyDocumentOutputSequence(m_documentWriter);
        final TLXTokenWriter tokenWriter = m_documentWriter.getTokenWriter();

        // The write context is shared only when a token writer exists.
        if (tokenWriter != null)
          ((EmptyDocumentOutputSequence) outputSequence).setWriteContext(tokenWriter.getWriteContext());

        parameters.setIsIndexPopulate(false);
      }
    }
    else
    {
      // These flags are set before initOutputFile runs, because a newly constructed TLXOutputFile
      // reads them from the parameters.
      parameters.setAppliedGlobalIndexRequired();
      parameters.setAppliedInMemoryIndex(fullTextIndex.isInMemory());

      final TLXNativeQuery nativeQuery;

      AbstractNodeOutputSequence before;

      // Inserts and query overwrites write through the document writer, with a TLXTokenKeyWriter
      // on the same output file. Plain updates instead open a field file and only feed tokens
      // through TokenPopulateNodeOutputSequence; insert is always false on that branch.
      if (insert || parameters.isQueryOverwrite())
      {
        initOutputFile(insert, parameters);
        nativeQuery = m_outputFile.getNativeQuery();
        TLXTokenWriter keyWriter = new TLXTokenKeyWriter(m_outputFile);
        initDocumentWriter(insert, collection, metaData, keyWriter);
        before = m_documentWriter;
        m_documentWriter.beginDocumentInsert();
        if (parameters.isIndexPopulate())
        {
          EmptyDocumentOutputSequence nSequence = new EmptyDocumentOutputSequence(before);
          final TLXTokenWriter tokenWriter = m_documentWriter.getTokenWriter();
          if (tokenWriter != null)
            nSequence.setWriteContext(tokenWriter.getWriteContext());

          before = nSequence;
          parameters.setIsIndexPopulate(false);
        }
      }
      else
      {
        final TLXFieldFile fieldFile = new TLXFieldFile(m_internalEntryId,
                                                        parameters.isPartialUpdate(), parameters.isQueryOverwrite(),
                                                        parameters.isAppliedGlobalIndexRequired(),
                                                        parameters.isAppliedInMemoryIndex());
        fieldFile.open(m_internalEntryId.getDocumentId().getId(), true, insert, 2);
        nativeQuery = fieldFile.getNativeQuery();

        before = new TokenPopulateNodeOutputSequence(m_dataModelVersion,
                                                     SystemConstants.IS_LITTLE_ENDIAN_SYSTEM,
                                                     fieldFile,
                                                     m_statistics);


      }

      // The decoration is the same as in openWriteV2, applied to whichever base sequence the
      // branch above produced.
      final FullTextIndexListener indexListener = new FullTextIndexListener(((TokenWritable) before).getTokenWriterNode(true, fullTextIndex.isInMemory()));
      final FullTextListener fullTextIndexListener = FullTextDiagnostics.applyDiagnostics(m_internalEntryId, indexListener);

      final PatternBasedFTOutputSequence nSequence = new PatternBasedFTOutputSequence(queryRuntime, fullTextIndex, fullTextIndexListener, parameters.isIndexPatternPopulate());

      ((TokenWritable) before).setFieldSetable(indexListener);

      nSequence.setListener(fullTextIndexListener);
      nSequence.decorate(before);

      outputSequence = nSequence;
      ExecutionStack executionStack = queryRuntime.getExecutionStack();
      if (executionStack != null) {
        // Whichever native query the branch used is recorded so close() can pop it.
        m_executionUnit = nativeQuery;
        executionStack.push(nativeQuery);
      }
    }

    return outputSequence;
  }

  /**
   * A reusable instance that already has an output file reopens it with the current parameters.
   * Otherwise a new file is built from the insert, overwrite, insert-or-replace and index flags
   * and the collection's file pool, and opened by document id. In a non-reusable instance this
   * replaces the previous file.
   */
  private void initOutputFile(boolean insert, DataSourceFileParameters parameters) throws TLException {
    if (m_outputFile != null && m_isReusable) {

      m_outputFile.open(m_internalEntryId.getDocumentId().getId(), true, insert, parameters);
    } else {
      m_outputFile = new TLXOutputFile(m_internalEntryId, insert, parameters.isQueryOverwrite(), parameters.isSetForInsertOrReplace(), m_isReusable,
                                       parameters.isAppliedGlobalIndexRequired(), parameters.isAppliedInMemoryIndex(), m_tlxCollectionDataSource.getFilePool());

      m_outputFile.open(m_internalEntryId.getDocumentId().getId());
    }
  }

  /**
   * Must run after initOutputFile, since both the retarget and the new writer bind to the current
   * m_outputFile.
   */
  private void initDocumentWriter(boolean insert, Collection collection, MetaData metaData, TLXTokenWriter keyWriter) {
    if (m_documentWriter != null && m_isReusable) {
      m_documentWriter.reTarget(insert, m_outputFile, collection.getCollectionPrefixHandler(), metaData, keyWriter);
    } else {
      m_documentWriter = new NodeLevelDocumentWriter(insert, m_outputFile,
                                                     collection.getCollectionPrefixHandler(), metaData, keyWriter);
    }
  }
}
