/*
 * Replays a replicated document change by dispatching on the operation type to insert, update,
 * delete or clear. Each operation opens a TLSWriteable for the entry's internal id. Insert and
 * update stream the document bytes from the supplied InputStream through a DocumentRedoLogReader
 * into the writeable's output sequence, while delete and clear call the writeable directly. Every
 * path ends the writeable against the query runtime in a finally block, and any failure rolls back
 * the internal transaction before being rewrapped with the entry id and operation type.
 */
package com.drabenix.server.replication.redo.processor;

import com.drabenix.error.TLException;
import com.drabenix.error.jmsadapter.UnableToProcessRedoException;
import com.drabenix.error.server.DocumentRedoLogProcessorException;
import com.drabenix.server.TLSWriteable;
import com.drabenix.server.replication.redo.DocumentRedoLogReader;
import com.drabenix.server.replication.redo.RedoConstants;
import com.drabenix.server.replication.redo.header.DocumentRedoHeader;
import com.drabenix.server.transaction.InternalTransactionHandler;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.Writeable;
import com.drabenix.xquery.framework.DefaultSystemContext;

import java.io.IOException;
import java.io.InputStream;

public class DocumentRedoLogProcessor extends AbstractRedoLogProcessor
{
	/**
	 * Consumed by the log reader during create and update; delete and clear never read it.
	 */
	private InputStream m_documentInputStream;

	public DocumentRedoLogProcessor( String a_logEntryId,
									 DocumentRedoHeader a_redoHeader,
									 InputStream a_documentInputStream )
	{
		super( a_logEntryId, a_redoHeader );
		m_documentInputStream = a_documentInputStream;
	}

	/**
	 * Replaces the entry id, header and stream so the same processor can replay another entry; the
	 * previous stream is dropped here, not closed.
	 */
	public void setData( String a_logEntryId,
						 DocumentRedoHeader a_header,
						 InputStream a_documentInputStream )
	{
		super.setData( a_logEntryId, a_header );
		m_documentInputStream = a_documentInputStream;
	}

	@Override
	public void execute( QueryRuntime a_qri ) throws TLException
	{
		try
		{
			switch ( m_operationType )
			{
				case RedoConstants.CREATE:

					insert( a_qri );
					break;

				case RedoConstants.UPDATE:

					update( a_qri );
					break;

				case RedoConstants.DELETE:

					delete( a_qri );
					break;

				case RedoConstants.CLEAR:

					clear( a_qri );
					break;

				default:

					assert false : "warning: unrecognized the document operation type: "
								   + m_operationType;

					UnableToProcessRedoException ex = new UnableToProcessRedoException();
					ex.setArguments( Integer.toString( m_operationType ) );
					throw ex;
			}
		}
		catch( TLException e )
		{
			InternalTransactionHandler.getInstance().rollback();
			DocumentRedoLogProcessorException l_ex = new DocumentRedoLogProcessorException( e );
			l_ex.setArguments( getInternalEntryId().toString(), m_operationType );
			throw l_ex;
		}
		catch( Throwable t )
		{
			InternalTransactionHandler.getInstance().rollback();
			DocumentRedoLogProcessorException l_ex = new DocumentRedoLogProcessorException( t );
			l_ex.setArguments( getInternalEntryId().toString(), m_operationType );
			throw l_ex;
		}
	}

	private void insert( QueryRuntime a_qri ) throws TLException
	{
		// Insert and update differ only in the write option passed to getOutputSequence: 0 here, 1
		// in update.
		Writeable l_writable = new TLSWriteable( getInternalEntryId() );
		OutputSequence l_outputSequence =
				l_writable.getOutputSequence( DefaultSystemContext.getInstance(),
											  0,
											  null );

		DocumentRedoLogReader l_logReader =
				new DocumentRedoLogReader( l_outputSequence, m_documentInputStream );
		try
		{
			l_logReader.process();
		}
		catch( IOException e )
		{
			throw new TLException( e );
		}
		finally
		{
			// The nested finally makes end run on the writeable even if marking the output
			// sequence complete throws, and setComplete still runs when reading the stream failed.
			try
			{
				l_outputSequence.setComplete();
			}
			finally
			{
				l_writable.end( a_qri );
			}
		}
	}

	private void update( QueryRuntime a_qri ) throws TLException
	{
		Writeable l_writable = new TLSWriteable( getInternalEntryId() );
		OutputSequence l_outputSequence =
				l_writable.getOutputSequence( DefaultSystemContext.getInstance(),
											  1,
											  null );

		DocumentRedoLogReader l_logReader = new DocumentRedoLogReader( l_outputSequence,
																	   m_documentInputStream );
		try
		{
			l_logReader.process();
		}
		catch( IOException e )
		{
			throw new TLException( e );
		}
		finally
		{
			try
			{
				l_outputSequence.setComplete();
			}
			finally
			{
				l_writable.end( a_qri );
			}
		}
	}

	/**
	 * Returns the writeable's delete result, which execute ignores; end still runs if delete
	 * throws.
	 */
	private boolean delete( QueryRuntime a_qri ) throws TLException
	{
		Writeable l_writable = new TLSWriteable( getInternalEntryId() );
		try
		{
			return l_writable.delete( DefaultSystemContext.getInstance(), null );
		}
		finally
		{
			l_writable.end( a_qri );
		}
	}

	private boolean clear( QueryRuntime a_qri ) throws TLException
	{
		Writeable l_writable = new TLSWriteable( getInternalEntryId() );
		try
		{
			return l_writable.clear( DefaultSystemContext.getInstance() );
		}
		finally
		{
			l_writable.end( a_qri );
		}
	}
}
