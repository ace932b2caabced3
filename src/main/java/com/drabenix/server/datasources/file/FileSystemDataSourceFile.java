package com.drabenix.server.datasources.file;

import com.drabenix.error.TLException;
import com.drabenix.error.server.DataSourceFileDeleteException;
import com.drabenix.error.server.DataSourceFileUpdateException;
import com.drabenix.error.server.DataSourceFileUpdateFailedException;
import com.drabenix.error.server.DataSourceFileWriteException;
import com.drabenix.error.tlx.DocumentIdAlreadyExistException;
import com.drabenix.error.tlx.DocumentIdDoesNotExistException;
import com.drabenix.error.tlx.NativeQueryException;
import com.drabenix.server.URLRouter;
import com.drabenix.server.collections.Collection;
import com.drabenix.server.collections.Statistics;
import com.drabenix.server.customfunction.CustomFunctionFactory;
import com.drabenix.server.datasources.AbstractDataSourceFile;
import com.drabenix.server.datasources.DataSourceFileParameters;
import com.drabenix.server.datasources.file.io.FileSystemMetaData;
import com.drabenix.server.datasources.file.io.FileSystemTokenWriterNode;
import com.drabenix.server.datasources.file.io.FileSystemTracing;
import com.drabenix.server.datasources.file.io.LuceneDocumentOutputSequence;
import com.drabenix.server.datasources.file.io.MetaDataWriteableFileOutputSequence;
import com.drabenix.server.dsa.tlx.MetaData;
import com.drabenix.server.dsa.tlx.TLXNodeDefinitionList;
import com.drabenix.server.entryid.EntryId;
import com.drabenix.server.entryid.ExternalEntryId;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.index.FullTextIndexListener;
import com.drabenix.server.index.fulltext.FullTextDiagnostics;
import com.drabenix.server.index.fulltext.FullTextIndex;
import com.drabenix.server.index.fulltext.PatternBasedFTOutputSequence;
import com.drabenix.server.io.NodeOutputSequenceBridge;
import com.drabenix.server.io.WriteOptions;
import com.drabenix.server.names.CollectionId;
import com.drabenix.server.names.DocumentId;
import com.drabenix.server.names.Id;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.ExecutionStack;
import com.drabenix.util.ExecutionUnit;
import com.drabenix.util.io.IO;
import com.drabenix.xml.io.NodeOutputSequence;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.Writeable;
import com.drabenix.xquery.fulltext.FullTextListener;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.LoadOptions;
import com.drabenix.xquery.streaming.protocol.file.FileWriteable;
import com.drabenix.xquery.update.DefaultUpdateProcessor;
import com.drabenix.xquery.update.UpdateProcessor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * A data source file stored as a plain file in its collection's directory. Each instance is bound
 * to one internal entry id, and every path and id it uses is derived from that id.
 */
public class FileSystemDataSourceFile extends AbstractDataSourceFile {
	/** Collection. */
	private final Collection m_collection;

	/** Adapter. */
	private final FileSystemCollectionDataSource m_fileSystemCollectionDataSource;

	/** Cached internal data model version. */
	protected final int m_dataModelVersion;

	/** TLX nodes definition list. */
	protected TLXNodeDefinitionList m_nodeDefinitionList;

	/** the fully internal qualified name of the document */
	protected InternalEntryId m_internalEntryId;

	protected Statistics m_statistics;

	/** Execution unit popped from the runtime's execution stack on close. */
	private ExecutionUnit m_executionUnit;

	/**
	 * Create a {@link DataSourceFile} for the given internal entry id.
	 */
	public FileSystemDataSourceFile(Collection collection,
									FileSystemCollectionDataSource fileSystemCollectionDataSource,
									int dataModelVersion,
									TLXNodeDefinitionList nodeDefinitionList,
									InternalEntryId internalEntryId,
									Statistics statistics) {
		// Checked only when assertions are enabled. A null id would fail later, on first use of
		// any path.
		assert internalEntryId != null;
		m_collection = collection;
		m_fileSystemCollectionDataSource = fileSystemCollectionDataSource;
		m_dataModelVersion = dataModelVersion;
		m_nodeDefinitionList = nodeDefinitionList;
		m_internalEntryId = internalEntryId;
		m_statistics = statistics;
	}

	/**
	 * @see com.drabenix.server.datasources.DataSourceFile#getUpdateProcessor(com.drabenix.xquery.QueryRuntime,
	 *      com.drabenix.xquery.Queriable, com.drabenix.xquery.Writeable,
	 *      com.drabenix.server.io.WriteOptions)
	 */
	@Override
	public UpdateProcessor getUpdateProcessor(QueryRuntime queryRuntime, Queriable queriable,
											  	Writeable writeable, WriteOptions writeOptions)
											  	throws TLException {
		// Each call builds a new FileWriteable over the given runtime. The update processor writes
		// through that FileWriteable.
		return new DefaultUpdateProcessor(queriable, new FileWriteable(queryRuntime,
																	   CharArrayReference.NULL_REFERENCE));
	}

	/**
	 * Pops the execution unit from the runtime's execution stack, if any.
	 */
	public void close(QueryRuntime queryRuntime) {
		// Without a runtime execution stack, the unit is dropped without being popped.
		if (m_executionUnit != null) {
			ExecutionStack executionStack = queryRuntime.getExecutionStack();
			if (executionStack != null) {
				executionStack.pop(m_executionUnit);
			}
		}
		// Cleared in every case, so a second close does nothing.
		m_executionUnit = null;
	}

	/**
	 * @see com.drabenix.server.datasources.AbstractDataSourceFile#end()
	 */
	@Override
	public void end() {
		// there is no database to be closed, so just ignore
	}

	/**
	 * Set the meta data object of the <code>DataSourceFile</code>, reading the document's
	 * meta data fields first if the meta data instruction asks for it.
	 * @param metaData the meta data object
	 */
	@Override
	public void setReferenceMetaData(MetaData metaData) {
		// A null argument leaves the current meta data unchanged. An EMPTY instruction stores the
		// object as given, without touching the file.
		if (metaData != null) {
			XSBoolean instruction = metaData.getInstruction();
			if (instruction != XSBoolean.EMPTY) {
				// read from the DSA document if necessary
				metaData = readDocumentMetaDataFieldContents(metaData,
															 instruction.getBooleanValue());
			}
			// This must follow the read: the read sets m_metaData to the meta data parsed from the
			// file, and this line replaces it with the caller's object.
			m_metaData = metaData;
		}
	}

	/** @see com.drabenix.server.datasources.AbstractDataSourceFile#delete(QueryRuntime, boolean) */
	@Override
	public void delete(QueryRuntime queryRuntime, boolean deleteMeta) throws
																		 DataSourceFileDeleteException {
		// The path is ALL_COLLECTIONS_PATH/collectionId/documentId with the platform separator,
		// e.g. collection "c1" and document "d7" give ".../c1/d7".
		String urlStr = URLRouter.ALL_COLLECTIONS_PATH + File.separator +
						m_internalEntryId.getCollectionId().getId() +
						File.separator + m_internalEntryId.getDocumentId().getId();
		File f = new File(urlStr);

		// A missing file is not an error; nothing happens. A file that stays is.
		if (f.exists() && !f.delete()) {
			throw new DataSourceFileDeleteException(new IOException("Cannot delete " + f));
		}
	}

	/**
	 * @see com.drabenix.server.datasources.AbstractDataSourceFile#getCustomFunctions()
	 */
	@Override
	public CustomFunctionFactory[] getCustomFunctions() {
		// A new empty array on each call; this data source has no custom functions.
		return new CustomFunctionFactory[] {};
	}

	/** @see DataSourceFile#getOutputSourceForUpdate(DataSourceFileParameters) */
	@Override
	public NodeOutputSequence getOutputSourceForUpdate(DataSourceFileParameters dataSourceFileParameters) throws DataSourceFileUpdateException,
																												 NativeQueryException {
		// An update shares the write path with isInsert false. A write failure is rewrapped so
		// callers only see the update failure type.
		try {
			return getOutputSourceForWrite(dataSourceFileParameters, false);
		} catch (DataSourceFileWriteException dfwe) {
			throw new DataSourceFileUpdateFailedException(dfwe);
		}
	}

	/** @see com.drabenix.server.datasources.DataSourceFile#getOutputSourceForInsert(com.drabenix.server.datasources.DataSourceFileParameters) */
	@Override
	public NodeOutputSequence getOutputSourceForInsert(DataSourceFileParameters dataSourceFileParameters) throws DataSourceFileWriteException,
																												  NativeQueryException {
		return getOutputSourceForWrite(dataSourceFileParameters, true);
	}

	/** Loads this document from its file as an input sequence. */
	@SuppressWarnings("resource")
	public InputSequence query(QueryRuntime queryRuntime, LoadOptions loadOptions, int queryMode)
									throws TLException {
		// The entry URL is mapped to a local file path, and the file is read through a streaming
		// queriable.
		URL url = URLRouter.translate(m_internalEntryId.toUrl());
		String filePath = URLRouter.getFilePath(url);
		FileSystemDescriptor fsd = new FileSystemDescriptor(m_collection, filePath);
		FileSystemStreamingQueriable q = new FileSystemStreamingQueriable(queryRuntime, fsd,
																		  m_internalEntryId,
																		  false, false);

		return q.loadDocument(queryRuntime, loadOptions);
	}

	/** @see com.drabenix.server.datasources.DataSourceFile#getValidatingVersion() */
	@Override
	public int getValidatingVersion() {
		// Lazy: the first call reads the cache meta data. If the file exists, the read makes
		// m_metaData the file's meta data, so its version is returned. Otherwise the fresh
		// instance's version is returned.
		if (m_metaData == null) {
			m_metaData = newMetaData();
			readDocumentMetaDataFieldContents(m_metaData, false);
		}
		return m_metaData.getValidationVersion();
	}

	/** @return InternalEntryId the fully internal qualified name of the document */
	public InternalEntryId getInternalEntryId() {
		return m_internalEntryId;
	}

	// //////////////////////////////////////////////////////////////////////
	// protected
	// //////////////////////////////////////////////////////////////////////

	/**
	 * Creates the output sequence that writes this document's file, wrapped for full-text
	 * indexing when the data source has a full-text index.
	 */
	protected NodeOutputSequence getOutputSourceForWrite(DataSourceFileParameters dataSourceFileParameters,
															boolean isInsert) throws DataSourceFileWriteException,
																					 NativeQueryException {
		try {
			String documentId = m_internalEntryId.getDocumentId().getId();

			// An insert without a document id gets one from System.nanoTime(), e.g.
			// "48213377120456". The entry id is updated so later path lookups use it.
			if (isInsert && (documentId == null)) {
				documentId = String.valueOf(System.nanoTime());
				m_internalEntryId.setDocumentId(new DocumentId(
						m_internalEntryId.getCollectionId(), documentId));
			}

			URL url = URLRouter.translate(m_internalEntryId.toUrl(), isInsert);

			File file = new File(url.getPath());
			// Insert with insert-or-replace creates an empty file if none exists. A plain insert
			// fails if the file exists. An update fails on a missing file unless insert-or-replace
			// is set.
			boolean phyExist = file.exists();
			if (isInsert) {
				if (dataSourceFileParameters.isSetForInsertOrReplace()) {
					if (!phyExist) {
						file.createNewFile();
					}
				} else if (phyExist) {
					throw new DocumentIdAlreadyExistException(EntryId.swap(m_internalEntryId).toString());
				}
			} else {
				if (!dataSourceFileParameters.isSetForInsertOrReplace() && !phyExist) {
					throw new DocumentIdDoesNotExistException(EntryId.swap(m_internalEntryId).toString());
				}
			}

			// Meta data is guaranteed to exist before writing. The caller's validation version
			// always overwrites the stored one.
			MetaData meta = getReferenceMetaData();
			if (meta == null) {
				meta = MetaData.newInstance();
				setReferenceMetaData(meta);
			}
			meta.setValidationVersion(dataSourceFileParameters.getValidationVersion());

			FullTextIndex fullTextIndex = m_fileSystemCollectionDataSource.getFullTextIndex();

			// The innermost sink writes the file and its meta data. It receives the index-populate
			// flag before that flag is reset below.
			MetaDataWriteableFileOutputSequence sink = new MetaDataWriteableFileOutputSequence(dataSourceFileParameters.getQueryRuntime(), meta,
																							  file,
																							  dataSourceFileParameters.isIndexPopulate(),
																							  isAdminCollection(m_internalEntryId.getCollectionId()));
			NodeOutputSequenceBridge bridge = new NodeOutputSequenceBridge(sink);

			// With a full-text index the chain is patterns -> Lucene sink -> bridge -> file sink,
			// and the outermost one is returned.
			if (fullTextIndex != null) {
				FileSystemTokenWriterNode writerNode = new FileSystemTokenWriterNode(documentId, meta,
																					 fullTextIndex,
																					 isInsert);

				LuceneDocumentOutputSequence ftIndexedSink = new LuceneDocumentOutputSequence(writerNode,
																						 bridge,
																						 dataSourceFileParameters.isIndexPopulate());

				// Reset once the Lucene sink has taken the flag, so one populate request is
				// consumed once. The pattern sequence below is built after this reset and always
				// receives false.
				dataSourceFileParameters.setIsIndexPopulate(false);

				FullTextIndexListener indexListener = new FullTextIndexListener(ftIndexedSink.getTokenWriterNode(true,
																												 fullTextIndex.isInMemory()));
				// Pattern matches go to the traced listener, while fields are set on the untraced
				// one (see setFieldSetable).
				FullTextListener tracedIndexListener = FullTextDiagnostics.applyDiagnostics(m_internalEntryId,
																							indexListener);
				PatternBasedFTOutputSequence ftpatterns = new PatternBasedFTOutputSequence(dataSourceFileParameters.getQueryRuntime(),
																						   fullTextIndex,
																						   tracedIndexListener,
																						   dataSourceFileParameters.isIndexPopulate());

				// Wiring must happen before the sequence is returned, because the caller starts
				// writing right away.
				ftIndexedSink.setFieldSetable(indexListener);
				ftpatterns.setListener(tracedIndexListener);
				ftpatterns.decorate(ftIndexedSink);

				return ftpatterns;
			} else if (dataSourceFileParameters.isIndexPopulate()) {
				// Without an index, a populate request still goes through a Lucene sink with no
				// writer node; the flag is consumed the same way.
				LuceneDocumentOutputSequence ftIndexedSink = new LuceneDocumentOutputSequence(null,
																						 bridge,
																						 dataSourceFileParameters.isIndexPopulate());
				dataSourceFileParameters.setIsIndexPopulate(false);

				return ftIndexedSink;
			} else {
				// Neither an index nor a populate request: the file is written directly through
				// the bridge.
				return bridge;
			}
		} catch (MalformedURLException e) {
			throw new DataSourceFileWriteException(e);
		} catch (FileNotFoundException e) {
			throw new DataSourceFileWriteException(e);
		} catch (UnsupportedEncodingException e) {
			throw new DataSourceFileWriteException(e);
		} catch (IOException e) {
			throw new DataSourceFileWriteException(e);
		} catch (TLException e) {
			throw new DataSourceFileWriteException(e);
		}
	}

	/**
	 * Read the document's meta data contents and assign the important values to the
	 * <code>DataSourceMetaData</code> object.
	 * @param meta the <code>DataSourceMetaData</code> which will contain the meta data contents.
	 * @param isMetaForSource if <code>true</code> the meta data is used for the source file -
	 * otherwise it is used for the cache file.
	 * @return <code>DataSourceMetaData</code> which will contain the meta data contents.
	 */
	private MetaData readDocumentMetaDataFieldContents(MetaData meta, boolean isMetaForSource) {
		// Errors are swallowed and only traced when tracing is enabled; the method still returns
		// meta.
		FileInputStream fis = null;
		try {
			URL url = URLRouter.translate(m_internalEntryId.toUrl(), true);
			File file = new File(url.getPath());
			// check whether the DSA document does exist
			if (!file.exists()) {
				// A missing file returns meta unchanged and leaves m_metaData as it was.
				return meta;
			}
			fis = new FileInputStream(file);

			// As a side effect, m_metaData becomes the meta data parsed from the file;
			// setReferenceMetaData overwrites it afterwards.
			MetaData fileMetaData = new FileSystemMetaData();
			fileMetaData.read(fis);
			m_metaData = fileMetaData;
		} catch (Throwable t) {
			if (FileSystemTracing.getInstance().isEnabled()) {
				FileSystemTracing.getInstance().trace(
													"readDocumentMetaDataFieldContents(): " +
													"error.", t);
			}
			return meta;
		} finally {
			IO.close(fis);
		}

		// Source use copies the source timestamp and time to live; cache use copies only the cache
		// timestamp.
		if (isMetaForSource) {
			meta.setSourceLastUpdateTimestamp(m_metaData.getSourceLastUpdateTimestamp());
			meta.setLastTimeToLive(m_metaData.getLastTimeToLive());
		} else {
			meta.setCacheLastUpdateTimestamp(m_metaData.getCacheLastUpdateTimestamp());
		}

		return meta;
	}

	/**
	 * Transfer the fully-qualified adapter/collection/document name into a short
	 * collection/document name if possible.
	 * @return short collection/document name if possible else fully-qualified adapter/collection/document name
	 */
	protected EntryId displayUri() {
		// Falls back to the internal id when the short external form cannot be built; any
		// exception is ignored.
		try {
			return new ExternalEntryId(m_internalEntryId);
		} catch (Exception e) {
			// just ignore
		}

		return m_internalEntryId;
	}

	/**
	 * Returns a new instance of the appropriate meta data object type.
	 * @return a new instance of the appropriate meta data object type.
	 */
	protected MetaData newMetaData() {
		// Subclasses override this to supply their own meta data type.
		return MetaData.newInstance();
	}

	/**
	 * check if it is a system collection
	 */
	private static boolean isAdminCollection(Id id) {
		// The adapter, data source and collection collections are the system collections; the file
		// sink is told whether the target is one of them.
		return  CollectionId.ADAPTER_COLLECTION.equals(id) || CollectionId.DATASOURCE_COLLECTION.equals(id) || CollectionId.COLLECTION_COLLECTION.equals(id);
	}
}
