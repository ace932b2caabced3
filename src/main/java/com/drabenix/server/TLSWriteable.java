package com.drabenix.server;

import com.drabenix.error.TLException;
import com.drabenix.error.server.DataSourceFileOpenException;
import com.drabenix.error.server.DataSourceFileWriteException;
import com.drabenix.error.server.EmptyCollectionEntryIdException;
import com.drabenix.error.server.EmptyDatabaseEntryIdException;
import com.drabenix.error.server.EmptyDocumentEntryIdException;
import com.drabenix.error.server.EntryIdException;
import com.drabenix.error.server.IdCreationException;
import com.drabenix.error.server.TLSAccessDeniedException;
import com.drabenix.error.tlx.NativeQueryException;
import com.drabenix.error.transaction.RequestBoundedInTransactionRequiredException;
import com.drabenix.server.action.Action;
import com.drabenix.server.action.OnCommitAction;
import com.drabenix.server.collections.Collection;
import com.drabenix.server.collections.CollectionInstanceFactory;
import com.drabenix.server.datasources.CollectionDataSourceParameters;
import com.drabenix.server.datasources.DataSourceFile;
import com.drabenix.server.datasources.DataSourceFileParameters;
import com.drabenix.server.dsa.tlx.MetaData;
import com.drabenix.server.entryid.ExternalEntryId;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.io.WriteOptions;
import com.drabenix.server.lock.ExclusiveCollectionLock;
import com.drabenix.server.lock.Lock;
import com.drabenix.server.names.CollectionId;
import com.drabenix.server.names.DocumentId;
import com.drabenix.server.names.Id;
import com.drabenix.server.names.NameValidation;
import com.drabenix.server.replication.configuration.ReplicationImpl;
import com.drabenix.server.replication.redo.RedoConstants;
import com.drabenix.server.replication.redo.RedoLogManager;
import com.drabenix.server.replication.redo.header.DocumentRedoHeader;
import com.drabenix.server.security.TLSPermission;
import com.drabenix.server.security.TLSPermissionConstant;
import com.drabenix.server.transaction.TLTransactionManager;
import com.drabenix.server.transaction.TransactionRequirable;
import com.drabenix.server.trigger.Trigger;
import com.drabenix.server.xquery.ReadObject;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.io.FileUtility;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.NodeOutputSequence;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.OutputSequenceBridge;
import com.drabenix.xml.parser.semtex.NullOutputSequence;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.TargetOptions;
import com.drabenix.xquery.XQueryOptions;
import com.drabenix.xquery.common.AbstractWriteable;
import com.drabenix.xquery.common.URI;
import com.drabenix.xquery.update.UpdateProcessor;

import java.security.AccessControlException;

/**
 * Base writeable for all classes with Permission checks.
 */
public class TLSWriteable extends AbstractWriteable
		implements TransactionRequirable
{
	protected InternalEntryId m_internalEntryId;
	protected DataSourceFile m_dataSourceFile;
	
	/* Document's collection on which the action applies */
	protected Collection m_backingCollection;
	
	/* User permissions on the collection the document is written into */
	protected boolean m_hasInsertPermission;
	protected boolean m_hasUpdatePermission;
	protected boolean m_hasDeletePermission;
	protected boolean m_isInsertPermissionChecked;
	protected boolean m_isUpdatePermissionChecked;
	protected boolean m_isDeletePermissionChecked;

	protected final WriteOptions m_writeOptions;

	/** a normalized form of the <i>uri</i> passed in to the constructor */
	private CharArrayReference m_uri;
	
	public TLSWriteable(final InternalEntryId internalEntryId)
		throws TLException
	{
		this(null, internalEntryId, WriteOptions.DEFAULT);
	} // TLSWriteable()

	public TLSWriteable(final InternalEntryId internalEntryId,
		final WriteOptions writeOptions)
		throws TLException
	{
		this(null, internalEntryId, writeOptions);
	} // TLSWriteable()

	public TLSWriteable(CharArrayReference uri, 
		final InternalEntryId internalEntryId,
		final WriteOptions writeOptions)
		throws TLException
	{
		super();

		// These asserts are checked only when assertions are enabled.
		assert(internalEntryId != null);
		assert(internalEntryId.getCollectionId() != null);
		
		m_uri = ExternalEntryId.normalize(uri);
		
		m_internalEntryId = internalEntryId;
		m_hasInsertPermission = false;
		m_hasUpdatePermission = false;
		m_hasDeletePermission = false;
		m_isInsertPermissionChecked = false;
		m_isUpdatePermissionChecked = false;
		m_isDeletePermissionChecked = false;
		m_writeOptions = writeOptions;
		
	    initDataSourceFile();
	} // TLSWriteable()

	public boolean isCompatibleWith(final QueryRuntime runtime,
		CharArrayReference uri)
		throws TLException
	{
		boolean isCompatible = false;
		
		// A writeable built without a uri is never compatible. A relative uri is first resolved
		// against the runtime and then normalized, so both sides are compared in the same form.
		if (m_uri != null)
		{
			if (URI.isRelative(uri))
				uri = new URI(runtime, uri).getURI();

			// compare the normalized forms of both URIs
			uri = ExternalEntryId.normalize(uri);
			if (uri.equals(m_uri))
				isCompatible = true;
		}

		return isCompatible;
	} // isCompatibleWith()

	/**
	 * Delete the document who's <i>documentId</i> is given or already set
	 * on the internal entry id.
	 */
	public boolean delete(final QueryRuntime queryRuntime,
		CharArrayReference documentId)
		throws TLException
	{
		boolean result = false;
		
		try
		{
			if (!hasDeletePermission())
				throw new TLSAccessDeniedException();
			
			// A null or empty documentId keeps the id already set on the entry, and only the
			// basename of a given id is used.
			if ((documentId != null) && (documentId.length() > 0))
				setUniqueId(FileUtility.basename(documentId.toString()));

			verifyTheExistenceOfDocumentId();

			// Drop any held file so that openFile really reopens it for the document id just set;
			// otherwise a file opened for an earlier id would be reused.
			m_dataSourceFile = null;
			openFile(queryRuntime, false);

			/*
			 * This is necessary to set the documentId for which the delete is
			 * computed
			 */
			m_dataSourceFile.getInternalEntryId().setDocumentId(
				m_internalEntryId.getDocumentId());

			m_dataSourceFile.delete(
				queryRuntime,
				m_writeOptions.isAllowedToByPassReadOnly());

			result = true;

			// The redo entry is logged only on a publisher and only after the delete has
			// succeeded, so a failed delete writes no redo record.
			if (Server.isPublisher()
				&& m_backingCollection.supportsReplication())
			{
				DocumentRedoHeader log = new DocumentRedoHeader(
					RedoConstants.DOCUMENT_LEVEL, 
					RedoConstants.DELETE
				);

				log.setInternalEntryId(m_internalEntryId.toString());

				RedoLogManager.getTransactionalRedoLogEntry().addEntryHeader(log);
				// The entry is marked complete only after its header has been added.
				RedoLogManager.getTransactionalRedoLogEntry().setComplete();
			}
		}
		catch (final AccessControlException ace)
		{
			queryRuntime.error(new TLSAccessDeniedException(ace));
		}
		catch (final TLException te)
		{
			queryRuntime.error(te);
		}
		finally
		{
			close(queryRuntime);
			// Cleared again so that a later call on this instance opens a new file instead of
			// reusing the closed one.
			m_dataSourceFile = null;
		}

		return result;
	} // delete()

	public boolean clear(final QueryRuntime queryRuntime)
		throws TLException
	{
		boolean result = false;

		// The lock is acquired inside the try, and the permission check runs only after the lock
		// is held. The nested finally releases the lock even when close() throws. Only
		// AccessControlException is caught here; other TLExceptions propagate to the caller.
		final Lock exclusiveLockOnCollection = new ExclusiveCollectionLock(
			(CollectionId) m_internalEntryId.getCollectionId()
		);

		try
		{
			exclusiveLockOnCollection.acquire();

			if (!hasDeletePermission())
				throw new TLSAccessDeniedException();

			m_backingCollection.clear(queryRuntime);
			result = true;

			if (Server.isPublisher()
				&& m_backingCollection.supportsReplication())
			{
				DocumentRedoHeader log = new DocumentRedoHeader(
					RedoConstants.DOCUMENT_LEVEL,
					RedoConstants.CLEAR
				);

				log.setInternalEntryId(m_internalEntryId.toString());

				RedoLogManager.getTransactionalRedoLogEntry().addEntryHeader(log);
				RedoLogManager.getTransactionalRedoLogEntry().setComplete();
			}
		}
		catch (final AccessControlException ace)
		{
			queryRuntime.error(new TLSAccessDeniedException(ace));
		}
		finally
		{
			try
			{
				close(queryRuntime);
			}
			finally
			{
				exclusiveLockOnCollection.release();
			}
		}

		return result;
	} // clear()
	
	public UpdateProcessor getUpdateProcessor(
		final QueryRuntime queryRuntime,
		final Queriable queriable)
		throws TLException
	{
		// An update processor needs update permission, and the file is opened read-only.
		if (!hasReplacePermission())
			throw new TLSAccessDeniedException();
		
		openFile(queryRuntime, false);
		return m_dataSourceFile.getUpdateProcessor(
			queryRuntime,
			queriable,
			this, m_writeOptions);
	} // getUpdateProcessor()

	public Object discover(final QName qname) throws TLException
	{
		return null;
	} // discover()

	/**
	 * @return false, no feature is supported
	 */
	public boolean isFeatureSupported(final QName type, final QName name,
		final Object data)
	{
		return false;
	} // isFeatureSupported()

	/**
	 * Create a node output sequence for this writeable
	 * 
	 * @param resourceId the resourceId
	 * @param options the target options holding the write option
	 * @param uniqueId the uid of the document
	 * 
	 * @return the output
	 */
	public OutputSequence targetDocument(QueryRuntime queryRuntime,
		OutputSequence outputSequence,
		CharArrayReference resourceId,
		TargetOptions options,
		XSString uniqueId)
		throws TLException
	{
		CharArrayReference docId = resourceId;
		
		/*
		 * If a unique id is given, the document id is taken from it;
		 * otherwise it is derived from the resource id.
		 */
		if (uniqueId != null && !uniqueId.isEmpty())
		{
			setUniqueId(uniqueId.toString());
		}
		else
		{
			CharArrayReference baseURI = queryRuntime.getBaseURI();
			if (baseURI != null)
			{
				// Prefix the resource ID with the base uri when one is set
				String temp = baseURI.toString();
				// A trailing slash is added when missing, so base "db/coll" with resource "a.xml"
				// gives "db/coll/a.xml". docId is used only as the metadata URI when no original
				// URI is set.
				if ('/' != temp.charAt(temp.length() - 1))
					temp = temp + '/';
	
				docId = new UnsyncStringBuffer(temp + resourceId);
			}
			
			// The check uses identity against NULL_REFERENCE. For that reference the document id
			// is left as it was.
			if (resourceId != CharArrayReference.NULL_REFERENCE)
			{
				ExternalEntryId tEntryId = new ExternalEntryId(queryRuntime, resourceId);
				
				setUniqueId(tEntryId.getDocumentName().getName());
			}
		}
		
		// Write option 4 opens read-only, and every other option opens for writing. Because
		// openFile reuses an open file, the later openFile calls in the create methods do not
		// change this mode.
		boolean openForWrite = (options.getWriteOption() != 4);
		openFile(queryRuntime, openForWrite);

		OutputSequence replaceOutputSequence = NullOutputSequence.getInstance();
		
		// Options 0 and 2 insert, where 2 also allows replace. Options 1 and 4 replace, where 4
		// populates the index. Without the needed permission the error goes to the runtime and a
		// NullOutputSequence is returned, not an exception.
		switch (options.getWriteOption())
		{
			case 2:
				/* Fall through */
			case 0:
				if (hasInsertPermission())
				{
					CharArrayReference originalUri = m_writeOptions.getOriginalURI();
					// Insert always passes XSBoolean.EMPTY here, while replace passes the
					// timestamp-reserved flag from the write options.
					MetaData metaDataReference = MetaData.newInstance(
						XSBoolean.EMPTY,
						(originalUri != null) ?
							originalUri.toString() : docId.toString());
					
					metaDataReference.setInternalUpdate(
						m_writeOptions.isInternalUpdate());

					metaDataReference.setSourceLastUpdateTimestamp(
						m_writeOptions.getDocumentLastUpdateTimestamp());

					// When no source collection URI is given, the metadata's original URI is used
					// in its place.
					metaDataReference.setSourceCollectionURI(
						(m_writeOptions.getSourceCollectionURI() != null) ?
							m_writeOptions.getSourceCollectionURI().toString() :
							metaDataReference.getOriginalURI());

					m_dataSourceFile.setReferenceMetaData(metaDataReference);

					Id documentId = m_internalEntryId.getDocumentId();
					
					// Name validation runs only when a document id has been set.
					if (Id.NO_ID != documentId)
					{
						NameValidation.getInstance().validateNameContent(
							"document",
							documentId.getId());
					}
					
					boolean forInsertOrReplace = false;

					if (options.getWriteOption() == 2)
						forInsertOrReplace = true;
	
					replaceOutputSequence = createInsertOutputSequence(
						queryRuntime,
						uniqueId,
						forInsertOrReplace,
						options);
				}
				else
				{
					queryRuntime.error(new TLSAccessDeniedException());
				}
				
				break;
				
			case 1:
				/* Fall through */
			case 4:
				if (hasReplacePermission())
				{
					CharArrayReference originalUri = m_writeOptions.getOriginalURI();
					MetaData metaDataReference = MetaData.newInstance(
						m_writeOptions.isTimestampReservedOnUpdate(),
						(originalUri != null) ?
							originalUri.toString() : docId.toString());
						
					metaDataReference.setInternalUpdate(
						m_writeOptions.isInternalUpdate());

					metaDataReference.setSourceLastUpdateTimestamp(
						m_writeOptions.getDocumentLastUpdateTimestamp());

					metaDataReference.setSourceCollectionURI(
						(m_writeOptions.getSourceCollectionURI() != null) ?
							m_writeOptions.getSourceCollectionURI().toString() :
							metaDataReference.getOriginalURI());

					m_dataSourceFile.setReferenceMetaData(metaDataReference);

					boolean isPopulateIndex =
						(options.getWriteOption() == 4);

					replaceOutputSequence = createReplaceOutputSequence(
						queryRuntime,
						uniqueId,
						isPopulateIndex,
						options);
				}
				else
				{
					queryRuntime.error(
						new TLSAccessDeniedException());
				}
				
				break;
				
			// With assertions disabled, an unknown option falls through and returns
			// NullOutputSequence, after the file has already been opened.
			default:
				assert(false):
					"Unexpected type passing in -  type: "
					+ options.getWriteOption();
		}
		
		return replaceOutputSequence;
	} // targetDocument()

	public void release(
		final QueryRuntime queryRuntime,
		final OutputSequence output)
	{
		close(queryRuntime);
	}

	public void end(final QueryRuntime runtime)
	{
		// This is a no-op when no file was ever opened, or after delete has cleared it.
		if (m_dataSourceFile != null)
		{
			m_dataSourceFile.close(runtime);
			m_dataSourceFile.end();
		} // if
	} // end()

	/**
	 * Attach the URL of the written document to the unique id
	 * @param queryRuntime the query runtime
	 * @param uniqueId the unique id
	 * @throws TLException
	 */
	protected void attatchIdToUniqueId(final QueryRuntime queryRuntime,
		final XSString uniqueId)
		throws TLException
	{
		if (uniqueId != null)
		{
			/*
			 * clear the holder before it is set, so that no stale value
			 * remains if the write failed
			 */
			uniqueId.makeEmpty();
			try
			{
				// The URL is attached only when the data source file reports that its write raised
				// no exception.
				if (!m_dataSourceFile.isExceptionOccurredOnWrite())
				{
					final String url =
						new ExternalEntryId(
							m_dataSourceFile.getInternalEntryId()).toUrl().toString();

					uniqueId.attach(url, 0, url.length());
				} // if
			}
			catch (final TLException te)
			{
				uniqueId.makeEmpty();
				queryRuntime.error(te);
			}
		} // if
	} // attatchIdToUniqueId()

	/**
	 * Create an OutputSequence for inserting or replacing a document,
	 * depending on the given write option.
	 * 
	 * @param uniqueId A holder for an XSString to read the URL of the 
	 *        document being written.
	 * @throws TLException 
	 */
	public OutputSequence getOutputSequence(
		final QueryRuntime queryRuntime,
		final int writeOption,
		final XSString uniqueId)
		throws TLException
	{
		OutputSequence outputSequence = null;
		
		if (uniqueId != null && uniqueId.length() > 0 )
			setUniqueId(uniqueId.toString());
		
		// Unlike targetDocument, every value other than 1 and 4 is treated as an insert, and a
		// missing permission throws instead of being reported to the runtime.
		switch (writeOption)
		{
			case 1:
				/* Fall through */
			case 4:
				if (hasReplacePermission())
				{
					outputSequence = createReplaceOutputSequence(
						queryRuntime,
						uniqueId,
						writeOption == 4,
						null);
				}
				else
				{
					throw new TLSAccessDeniedException();
				}
				break;
				
			default:
				if (hasInsertPermission())
				{
					outputSequence = createInsertOutputSequence(
						queryRuntime,
						uniqueId,
						writeOption == 2,
					    null);
				}
				else
				{
					throw new TLSAccessDeniedException();
				}
				break;
		} // switch
		
		return outputSequence;
	} // getOutputSequence()

	/**
	 * Set a unique ID.
	 * @param uid the uid to set
	 * @throws IdCreationException
	 */
	protected void setUniqueId(String uid) throws IdCreationException
	{
		// The collection id is kept, and only the document id is replaced.
		assert(uid != null && uid.length() > 0);
		m_internalEntryId.setDocumentId(
			new DocumentId(
				m_internalEntryId.getCollectionId(), uid));
	} // setUniqueId()

	/**
	 * Verify the existence of the document id.
	 * 
	 * @throws EntryIdException if not a valid entry id
	 */
	protected void verifyTheExistenceOfDocumentId() throws EntryIdException
	{
		final Id id = m_internalEntryId.getDocumentId();
		// A null id and NO_ID both count as missing.
		if (id == null || Id.NO_ID.equals(id))
		{
			throw new EmptyDocumentEntryIdException();
		}
	} // verifyTheExistenceOfDocumentId()

	/**
	 * Verify the existence of the database id.
	 * @throws EntryIdException if not a valid entry id
	 */
	protected void verifyTheExistenceOfDatabaseId() throws EntryIdException
	{
		final Id id = m_internalEntryId.getDatabaseId();
		if (id == null || Id.NO_ID.equals(id))
		{
			throw new EmptyDatabaseEntryIdException();
		}
	} // verifyTheExistenceOfDatabaseId()

	/**
	 * Verify the existence of the collection id.
	 * @throws EntryIdException if not a valid entry id
	 */
	protected void verifyTheExistenceOfCollectionId() throws EntryIdException
	{
		final Id id = m_internalEntryId.getCollectionId();
		if (id == null || Id.NO_ID.equals(id))
		{
			throw new EmptyCollectionEntryIdException();
		}
	} // verifyTheExistenceOfCollectionId()
	

	
	/**
	 * Initializes the dataSourceFile 
	 * 
	 * @throws TLException
	 */
	protected void initDataSourceFile() throws TLException
	{
		// The constructor always reaches this with no file held, so every writeable checks the
		// transaction, the read-only state and both ids before it looks up the backing collection.
		if (m_dataSourceFile == null)
		{
			assertRequestBoundedInTransactionRequired();
			ReplicationImpl.assertIfSystemIsInReadOnlyState();			
			verifyTheExistenceOfDatabaseId();
			verifyTheExistenceOfCollectionId();
			
			m_backingCollection = CollectionInstanceFactory.getCollection(
				m_internalEntryId.getCollectionId());
			m_dataSourceFile = null;
		}
	} // initDataSourceFile()

	/**
	 * Get validation level for this write request.
	 * 
	 * @return the specified validation level or 0 for no validation
	 * 
	 */
	protected int getValidationOnWriteRequest(final QueryRuntime queryRuntime)
	{
		// by default, there is no validation for the document unless defined
		// by the query options
		int validationVersion = 0;

		// check if the collection allows validation
		if (m_backingCollection.isValidationEnabled())
		{
			// check if the query options have the validation enabled
			final CharArrayReference arrCommandValidationOn =
				queryRuntime.getOption(XQueryOptions.VALIDATION_VERSION);

			if (arrCommandValidationOn != null && arrCommandValidationOn.length() > 0)
			{
				// if the value is invalid or a 0 comes in, no validation will happen
				try
				{
					// Any text that is not an integer gives 0, which means no validation.
					// Validation also stays 0 unless the collection enables it.
					validationVersion = Integer.parseInt(arrCommandValidationOn.toString());
				}
				catch (final NumberFormatException nfex)
				{
					validationVersion = 0;
				} // catch()
			} // if
		} // if

		return validationVersion;
	} // getValidationOnWriteRequest()

	/**
	 * Close the data source file if one is open.
	 */
	private void close(QueryRuntime queryRuntime)
	{
		if (m_dataSourceFile != null)
		{
			m_dataSourceFile.close(queryRuntime);
		}
	} // close()

	public void assertRequestBoundedInTransactionRequired() 
		throws TLException
	{
		// A transaction is required only on a publisher; other servers may write without one.
		if (Server.isPublisher())
		{
			final TLTransactionManager transactionManager =
				(TLTransactionManager) Server.getInstance().getTransactionManager();
			if (!transactionManager.hasTransaction())
				throw new RequestBoundedInTransactionRequiredException();
		} // if
	} // assertRequestBoundedInTransactionRequired()

	/**
	 * Create the output sequence for inserting a document.
	 * 
	 * @return OutputSequence
	 * @throws NativeQueryException
	 */
	protected OutputSequence createInsertOutputSequence(
		final QueryRuntime queryRuntime,
		final XSString uniqueId,
		final boolean insertOrReplace,
		final TargetOptions options)
		throws NativeQueryException ,TLSAccessDeniedException
	{
		NodeOutputSequence writeResponse = null;
		try
		{
			openFile(queryRuntime, true);

			/*
			 * This is necessary to set the documentId for this new insert
			 */
			m_dataSourceFile.getInternalEntryId().setDocumentId(
				m_internalEntryId.getDocumentId());

			DataSourceFileParameters dataSourceFileParameter =
				new DataSourceFileParameters(queryRuntime);

			dataSourceFileParameter.setValidationVersion(
				getValidationOnWriteRequest(queryRuntime));

			dataSourceFileParameter.setUniqueId(uniqueId);

			// In embedded mode the write direction decides index population; the target option
			// checked below may still force it to true.
			if (Server.isInEmbeddedMode() && m_writeOptions != null)
				dataSourceFileParameter.setIsIndexPopulate(
					m_writeOptions.getDirection().getBooleanValue());
			
			if (insertOrReplace)
			{
				dataSourceFileParameter.setForInsertOrReplace();
			} // if
			
			Trigger collectionTrigger = null;
			// Index population skips the trigger entirely. It also overrides the embedded-mode
			// setting above, because it can only turn population on.
			if (options != null && options.contains(1))
				dataSourceFileParameter.setIsIndexPopulate(true);
			else
				collectionTrigger =  m_backingCollection.getTrigger("insert-document");
				
			writeResponse =
				m_dataSourceFile.getOutputSourceForInsert(
					dataSourceFileParameter);

			// attach uid to unique id
			attatchIdToUniqueId(queryRuntime, uniqueId);
			
			//Run the collection trigger if configured	
			if (uniqueId != null && collectionTrigger != null)
			{
				Action action = collectionTrigger.newInstance(queryRuntime,new ReadObject(uniqueId));
				new OnCommitAction(action,false).execute();
			}

		}
		catch (final NativeQueryException dwe)
		{
	        // The file is closed on failure but the reference is kept. Any TLException other than
	        // NativeQueryException is rethrown wrapped in TLSAccessDeniedException.
	        close(queryRuntime);
			throw dwe;
		}
		catch (final TLException te)
		{
			close(queryRuntime);
			throw new TLSAccessDeniedException(te);
		}

		return new OutputSequenceBridge(writeResponse);
	} // createInsertOutputSequence()

	/**
	 * Create the output sequence for replacing a document.
	 * @return OutputSequence
	 * @throws NativeQueryException
	 */
	protected OutputSequence createReplaceOutputSequence(
		final QueryRuntime queryRuntime,
		final XSString uniqueId,
		final boolean insertOrReplace,
		final TargetOptions options)
		throws DataSourceFileWriteException, 
			   NativeQueryException 
	{
		NodeOutputSequence writeResponse = null;
		Trigger collectionTrigger = null;
		boolean exceptionOccurred = false;

		XSString updatedUniqueId = null;
		// Replace always passes a non-null holder, so the replace trigger can run even when the
		// caller gave no uniqueId. Insert instead needs the caller's holder.
		if (uniqueId == null)
			updatedUniqueId = new XSString();
		else
			updatedUniqueId = uniqueId;

		try
		{
			verifyTheExistenceOfDocumentId();
			openFile(queryRuntime, !insertOrReplace);

			/*
			 * This is necessary to set the documentId for the document being
			 * replaced
			 */
			m_dataSourceFile.getInternalEntryId().setDocumentId(
				m_internalEntryId.getDocumentId());

			DataSourceFileParameters dataSourceFileParameters =
				new DataSourceFileParameters(queryRuntime);

			dataSourceFileParameters.assign(
				getValidationOnWriteRequest(queryRuntime),
				insertOrReplace,
				true);

			dataSourceFileParameters.setUniqueId(updatedUniqueId);

			if (options != null && options.contains(1))
				dataSourceFileParameters.setIsIndexPopulate(true);
			else
				collectionTrigger =  m_backingCollection.getTrigger("replace-document");
			
			writeResponse =
				m_dataSourceFile.getOutputSourceForUpdate(
					dataSourceFileParameters);

			// attach uid
			attatchIdToUniqueId(queryRuntime, updatedUniqueId);

			//Run the collection trigger if configured		
			if (collectionTrigger != null )
			{
				Action action = collectionTrigger.newInstance(queryRuntime,new ReadObject(updatedUniqueId));
				new OnCommitAction(action,false).execute();
			}

		}
		catch (final NativeQueryException dwe)
		{
			exceptionOccurred = true;
			throw dwe;
		}
		catch (final TLException te)
		{
			exceptionOccurred = true;
			throw new DataSourceFileWriteException(te);
		}
		finally
		{
			// On success the file stays open because the returned sequence still writes into it;
			// release() or end() closes it later. It is closed here only on failure.
			if (exceptionOccurred)
			{
		        close(queryRuntime);
			}
		} // finally

		return new OutputSequenceBridge(writeResponse);

	} // createReplaceOutputSequence()

	/**
	 * The result is cached for the life of this instance after the first check, so a change to the
	 * collection's permissions afterwards is not seen by this writeable.
	 */
	protected boolean hasInsertPermission()
	{
		if (!m_isInsertPermissionChecked)
		{
			m_hasInsertPermission = TLSPermission.hasPermission(
				m_backingCollection.getPermissions(),
				TLSPermissionConstant
					.DOCUMENT_CREATE_PERMISSION);
			
			m_isInsertPermissionChecked = true;
		}
		
		return m_hasInsertPermission;
	} // hasInsertPermission()

	protected boolean hasReplacePermission()
	{
		if (!m_isUpdatePermissionChecked)
		{
			m_hasUpdatePermission = TLSPermission.hasPermission(
				m_backingCollection.getPermissions(),
				TLSPermissionConstant
					.DOCUMENT_UPDATE_PERMISSION);
			
			m_isUpdatePermissionChecked = true;
		}
		
		return m_hasUpdatePermission;
	} // hasReplacePermission()

	protected boolean hasDeletePermission()
	{
		if (!m_isDeletePermissionChecked)
		{
			m_hasDeletePermission = TLSPermission.hasPermission(
				m_backingCollection.getPermissions(),
				TLSPermissionConstant
					.DOCUMENT_DELETE_PERMISSION);
			
			m_isDeletePermissionChecked = true;
		}
		
		return m_hasDeletePermission;
	} // hasDeletePermission()

	/**
	 * open a data source file, optionally for writing
	 * 
	 * @param queryRuntime
	 * @param forWrite
	 * @throws DataSourceFileOpenException
	 */
	protected void openFile(
		final QueryRuntime queryRuntime,
		final boolean forWrite)
		throws DataSourceFileOpenException
	{
		// The file is opened only when none is held, so a later call reuses the open file and its
		// forWrite argument has no effect; the mode of the first open wins. Callers that need a
		// fresh open for another document id must set m_dataSourceFile to null first, as delete()
		// does.
		if (m_dataSourceFile == null)
		{
			m_dataSourceFile =
				m_backingCollection.openFile(
					queryRuntime,
					m_internalEntryId.getDocumentId(),
					new CollectionDataSourceParameters(
						Server.isPublisher(),
						forWrite));
		} // if

		// The write options are pushed onto the metadata on every call, including when the file is
		// reused.
		MetaData referenceMetaData = m_dataSourceFile.getReferenceMetaData();
		if (referenceMetaData != null)
			referenceMetaData.setWriteOptions(m_writeOptions);
	} // openFile()

} // class TLSWriteable
