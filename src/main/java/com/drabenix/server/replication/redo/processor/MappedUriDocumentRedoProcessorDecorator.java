/*
 * Wraps a DocumentRedoLogProcessor so that, after it executes, URIManager is refreshed when the
 * replayed entry rewrote the URI map. The decision is taken when the processor is supplied, not at
 * execute time, and kept in a flag.
 */
package com.drabenix.server.replication.redo.processor;

import com.drabenix.error.TLException;
import com.drabenix.error.server.EntryIdException;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.names.CollectionId;
import com.drabenix.server.names.DatabaseId;
import com.drabenix.server.replication.redo.RedoConstants;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.URIManager;

/**
 * Runs a document redo processor and refreshes the URI map when the
 * replicated operation updated the server's URI map document.
 */
public class MappedUriDocumentRedoProcessorDecorator
{
	private DocumentRedoLogProcessor m_documentRedoLogProcessor;
	/**
	 * Starts false and is set to true by shouldRefreshMap when the entry matches; no method here
	 * sets it back to false.
	 */
	private boolean m_shouldRefreshUriMap;

	/**
	 * Leaves the processor null, so setDocumentRedoLogProcessor must be called before execute.
	 */
	public MappedUriDocumentRedoProcessorDecorator()
	{
		m_shouldRefreshUriMap = false;
	}

	public MappedUriDocumentRedoProcessorDecorator( DocumentRedoLogProcessor a_documentRedoLogProcessor )
	throws EntryIdException
	{
		m_documentRedoLogProcessor = a_documentRedoLogProcessor;
		m_shouldRefreshUriMap = false;
		shouldRefreshMap();
	}

	public void setDocumentRedoLogProcessor( DocumentRedoLogProcessor a_documentRedoLogProcessor )
	throws EntryIdException
	{
		m_documentRedoLogProcessor = a_documentRedoLogProcessor;
		shouldRefreshMap();
	}

	public void execute( QueryRuntime a_qri ) throws TLException
	{
		m_documentRedoLogProcessor.execute( a_qri );

		// Refreshes only after execute returns normally; if the processor throws, the map is not
		// refreshed.
		if ( m_shouldRefreshUriMap )
		{
			URIManager.refresh();
		}
	}

	private void shouldRefreshMap() throws EntryIdException
	{
		if ( m_documentRedoLogProcessor != null )
		{
			InternalEntryId l_internalEntryId = m_documentRedoLogProcessor.getInternalEntryId();

			// All four must hold: an update, not a create or delete, of the document with id
			// uri-map.xml in the server collection of the admin database.
			if ( m_documentRedoLogProcessor.m_operationType            == RedoConstants.UPDATE                 &&
				 l_internalEntryId.getDatabaseId  ().equals( DatabaseId.ADMIN_DATABASE )   &&
				 l_internalEntryId.getCollectionId().equals( CollectionId.SERVER_COLLECTION ) &&
				 l_internalEntryId.getDocumentId  ().getId().equals( "uri-map.xml" ) )
			{
				m_shouldRefreshUriMap = true;
			}
		}
	}
}
