package com.drabenix.server.dsa.tlx.io;

import com.drabenix.error.TLException;
import com.drabenix.error.tlx.DocumentIdAlreadyExistException;
import com.drabenix.error.tlx.DocumentIdDoesNotExistException;
import com.drabenix.error.tlx.FieldFileCreateException;
import com.drabenix.error.tlx.NativeQueryException;
import com.drabenix.error.tlx.QueryDocumentLockException;
import com.drabenix.error.tlx.UnknownFieldFileException;
import com.drabenix.server.database.storage.xds.TLXResourceManager;
import com.drabenix.server.dsa.tlx.jni.TLXNativeErrorMap;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.jni.JXQueryException;
import com.drabenix.server.jni.pool.JniQueryPool;
import com.drabenix.server.names.DocumentId;

/**
 * <p>This class is used for COLLECTION level Insertion.</p>
 * 
 */
public class CollectionLevelTLXOutputFile extends TLXOutputFile
{
	/**
	 * @param entryId
	 * @param logData
	 * @param autoCheckpoint
	 */
	public CollectionLevelTLXOutputFile(InternalEntryId entryId, boolean logData,
			boolean autoCheckpoint)
	{
		super(entryId,logData,autoCheckpoint);
	}
	
	/**
	 * <p>Initialize the Native Engine for writing into the physical file present on disk.</p>
	 * 
	 */
	public  void open(String documentId) throws TLException
	{
		// A resource manager failure is rewrapped as FieldFileCreateException with the document id
		// as argument, so the error names the document being written.
		try
		{
			/*
			 * Acquire the TLXFile of the collection from the resource manager.
			 */
			
			m_collectionFile = TLXResourceManager.getInstance().acquireTLXFile(
					(m_internalEntryId.getEntryIdOfCollection()));
			
		}
		catch(TLException e)
		{
			FieldFileCreateException e1 = new FieldFileCreateException(e);
			e1.setArguments(documentId);
			throw e1;
		}
		
		// initEngine needs m_collectionFile, so it can only run after the collection file has been
		// acquired.
		initEngine();
		
		// This is reached only if initEngine did not throw. m_isEngineReady can still be false if
		// the first next() returned false.
		m_isOpen = true;
	}
	
	/**
	 * Not implemented as closing a document is not a responsibility of this class.
	 */
	public  void close(boolean withError) throws TLException{
		
		
	}

	
	/**
	 * <p>Sets the docuemntId as open for writing.</p>
	 * 
	 */
	public  void target(String docId) throws TLException {
		try
		{
			// The document id is stored before opening or retargeting, because initEngine reads it
			// back from m_internalEntryId.
			this.m_internalEntryId.setDocumentId(new DocumentId(this.m_internalEntryId.getCollectionId(),
																docId));
			// The first call opens the engine on this document. Later calls reuse the same query
			// and only move it to the new document.
			if ( !m_isEngineReady )
			{
				this.open(docId);
			}
			else
			{
				m_query.targetDocument(docId);
				m_query.next();
			}
		}
		catch(JXQueryException e)
		{
			throw new TLException(e);
		}

   }

	/**
	 * This method is used to close the Native Engine for writing into the physical file present on disk.
	 * 
	 */
	public void end(boolean withError) throws TLException
	{
		// With no ready engine there is nothing to release. super.close is called directly because
		// this class's close does nothing.
		if ( !m_isEngineReady )
			return;
		
		super.close(withError);
	    
	}
	
	/**
	 * <p>Initialize the Native Engine for writing into the physical file present on disk.</p>
	 * 
	 */
	protected void initEngine()   throws TLException{
		
		// failed covers every exception path. The finally block also closes when the engine never
		// became ready without any exception.
		boolean failed = false;
		try
		{
			setQueryOperationType();
			m_query = JniQueryPool.getInstance().acquire(m_collectionFile);
			m_query.beginWrite(m_internalEntryId.getDocumentId().getId(),
					        m_operationType,
					        m_lockType);
			m_query.setEntryIdOnErrorReport(m_internalEntryId);
			m_isEngineReady = m_query.next();
			
		}
		catch(DocumentIdDoesNotExistException e)
		{
			failed = true;
			throw e;
		}
		catch(DocumentIdAlreadyExistException e)
		{
			failed = true;
			throw e;
		}
		catch(NativeQueryException e)
		{
			failed = true;
			throw e;
		}
		catch(JXQueryException e)
		{
			failed = true;
			// The native error code is mapped to a specific NativeQueryException. Lock errors also
			// receive the external representation as an argument.
			NativeQueryException e1 = TLXNativeErrorMap.getInstance().getQueryException(e.getErrorCode());
			if(QueryDocumentLockException.class.getName().equals(e1.getClass().getName()))
				((QueryDocumentLockException)e1).setArguments(getExternalRepresentation());
			throw e1;
		}
		catch(TLException e)
		{
			failed = true;
			throw new UnknownFieldFileException(e);
		}
		finally
		{
			if (!m_isEngineReady || failed)
			{
				m_isOpen = true;
				super.close(true);
			}
		}
	}
}
