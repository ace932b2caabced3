/*
 * Replays a document that arrives as a series of partial update chunks, one header per execute
 * call. The output file is held in a field across calls: the first chunk opens it and targets the
 * entry's document, each chunk's bytes go to processStreamEvents with the header's completion
 * flag, and the file is closed and dropped once the final chunk arrives or a chunk fails.
 * setRedoHeader loads the next chunk into the same instance.
 */
package com.drabenix.server.replication.redo.processor;

import com.drabenix.error.TLException;
import com.drabenix.server.dsa.tlx.io.TLXOutputFile;
import com.drabenix.server.dsa.tlx.jni.TLXNativeErrorMap;
import com.drabenix.server.jni.JXQueryException;
import com.drabenix.server.replication.redo.header.PartialUpdateRedoHeader;
import com.drabenix.xquery.QueryRuntime;

public class PartialUpdateRedoLogProcessor extends AbstractRedoLogProcessor
{
	/**
	 * Null between documents; non-null while a document's chunks are still arriving.
	 */
	private TLXOutputFile m_outputFile = null;

	public PartialUpdateRedoLogProcessor( String a_logEntryId,
										  PartialUpdateRedoHeader a_header )
	{
		super( a_logEntryId, a_header );
	}

	public void setRedoHeader( String  a_logEntryId,
							   PartialUpdateRedoHeader a_redoHeader )
	{
		super.setData( a_logEntryId, a_redoHeader );
	}

	@Override
	public void execute( QueryRuntime a_qri ) throws TLException
	{
		boolean l_isError = false;

		PartialUpdateRedoHeader l_header = (PartialUpdateRedoHeader) m_logEntryHeader;

		try
		{
			if( m_outputFile == null )
			{
				m_outputFile = new TLXOutputFile( getInternalEntryId(), false, false );
				m_outputFile.target( getInternalEntryId().getDocumentId().toString() );
			}

			byte l_buffer[] = l_header.getPartialUpdateData();

			m_outputFile.processStreamEvents( l_buffer,
								              l_buffer.length,
								              null,
								              l_header.getIsComplete() );
		}
		catch( JXQueryException e )
		{
			// Native errors are translated through their error code into the matching query
			// exception.
			l_isError = true;

			throw new TLException( TLXNativeErrorMap.getInstance()
													.getQueryException( e.getErrorCode() ) );
		}
		catch( TLException e )
		{
			// Opening or targeting the file failed.
			l_isError = true;

			throw e;
		}
		finally
		{
			// Closes on the final chunk or after an error and reports any error from that chunk. It
			// then clears the field so the next document opens a new file.
			if( ( l_header.getIsComplete() || l_isError ) &&
				m_outputFile             != null )
			{
				if( m_outputFile.isOpen() )
				{
					m_outputFile.close( l_isError );
				}
				m_outputFile = null;
			}
		}
	}
}
