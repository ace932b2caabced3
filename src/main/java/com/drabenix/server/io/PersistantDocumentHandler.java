/*
 * Opens a document of a collection and hands the parent handler an output sequence that writes
 * into it. Whether that sequence inserts or updates is chosen by the constructor flag. The
 * constructor does the opening, so a constructed handler already holds an open DataSourceFile.
 * close() marks the sequence complete, and notifyOnError reports a fatal error through the same
 * sequence. If opening the file or getting its output source fails with one of the caught
 * exception types, the file is closed before the exception is rethrown.
 */
package com.drabenix.server.io;

import com.drabenix.error.TLException;
import com.drabenix.error.server.CollectionException;
import com.drabenix.error.server.DataSourceFileOpenException;
import com.drabenix.error.server.DataSourceFileUpdateException;
import com.drabenix.error.server.DataSourceFileWriteException;
import com.drabenix.error.tlx.NativeQueryException;
import com.drabenix.server.collections.Collection;
import com.drabenix.server.collections.CollectionInstanceFactory;
import com.drabenix.server.datasources.DataSourceFile;
import com.drabenix.server.datasources.DataSourceFileParameters;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.names.Id;
import com.drabenix.util.log.ErrorPriority;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.OutputSequenceBridge;
import com.drabenix.xml.io.OutputSequenceDocumentHandler;
import com.drabenix.xquery.QueryRuntime;

import java.security.AccessControlException;

public class PersistantDocumentHandler extends OutputSequenceDocumentHandler
{
	/**
	 * Supplies both the collection id and the document id used to open the file.
	 */
	private final InternalEntryId m_writtenToInternalEntryId;
	/**
	 * When true, the file's update output source is used; when false, its insert output source is
	 * used.
	 */
	private final boolean m_isDoingUpdate;
	
	/**
	 * Set by getOutputSequenceToWriteTo during construction; getDocumentId reads it afterwards.
	 */
	private DataSourceFile m_dataSourceFile;
	
	public PersistantDocumentHandler(final QueryRuntime queryRuntime,
			                         final InternalEntryId writtenToInternalEntryId,
			                         final boolean isDoingUpdate) 
			                         
		throws CollectionException, DataSourceFileWriteException, DataSourceFileOpenException, 
		       DataSourceFileUpdateException, NativeQueryException
	{
		// Both fields must be assigned before getOutputSequenceToWriteTo runs, because it reads
		// them.
		m_writtenToInternalEntryId = writtenToInternalEntryId;
		m_isDoingUpdate = isDoingUpdate;
		
		setOutputSequence(getOutputSequenceToWriteTo(queryRuntime));
	}
	
	public void close() throws TLException
	{
		m_outputSequence.setComplete();
	}

	public void notifyOnError(final Throwable throwable) throws TLException
	{
		// Wraps any throwable in a TLException and reports it with FATAL priority.
		m_outputSequence.notify(ErrorPriority.FATAL, new TLException(throwable));
	}
	
	/**
	 * Takes the id from the opened file's entry id, not from the id given to the constructor.
	 */
	public Id getDocumentId()
	{
		return m_dataSourceFile.getInternalEntryId().getDocumentId();		
	}
	
	private OutputSequence getOutputSequenceToWriteTo(final QueryRuntime queryRuntime)
            throws CollectionException, DataSourceFileWriteException, DataSourceFileOpenException,
                   DataSourceFileUpdateException, NativeQueryException
	{
		// If the collection lookup fails, no file has been opened yet, so nothing needs to be
		// closed.
		final Collection collection = CollectionInstanceFactory.getCollection(
				                              m_writtenToInternalEntryId.getCollectionId());

		OutputSequenceBridge result = null;
		
		try
		{
			m_dataSourceFile = collection.openFile(queryRuntime, 
					                      m_writtenToInternalEntryId.getDocumentId());
		
			final DataSourceFileParameters options = new DataSourceFileParameters();
			
			// Insert and update build their parameters through different assign overloads, and
			// each feeds the matching output source of the file.
			if ( ! m_isDoingUpdate)
			{
				options.assign(0, false);
			
			    result = new OutputSequenceBridge(m_dataSourceFile.getOutputSourceForInsert(options));
			}
			else
			{
				options.assign(0, false, true);
			
			    result = new OutputSequenceBridge(m_dataSourceFile.getOutputSourceForUpdate(options));
			}
		}
		catch (DataSourceFileOpenException e)
		{
			// The null check covers openFile failing before the field was assigned.
			if (m_dataSourceFile != null) m_dataSourceFile.close(queryRuntime);
			
			throw e;
		}
		catch (DataSourceFileWriteException e)
		{
			m_dataSourceFile.close(queryRuntime);

			throw e;
		}
		catch (DataSourceFileUpdateException e)
		{
			m_dataSourceFile.close(queryRuntime);

			throw e;
		}
		catch (AccessControlException e)
		{
			if (m_dataSourceFile != null) m_dataSourceFile.close(queryRuntime);
			
			throw e;
		}
		catch (NativeQueryException e)
		{
			if (m_dataSourceFile != null) m_dataSourceFile.close(queryRuntime);
			
			throw e;
		}


		return result;
	}
}
