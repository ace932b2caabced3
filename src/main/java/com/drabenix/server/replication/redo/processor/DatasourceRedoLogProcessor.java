/*
 * Replays a replicated data source change on this server by mapping the log entry's operation type
 * onto an administrative call. The header supplies the data source name, adapter name,
 * configuration, description and logging settings, and execute picks the call by operation type.
 * Any TLException raised during the replay is rewrapped with the data source name and operation
 * type so the failing entry can be identified.
 */
package com.drabenix.server.replication.redo.processor;

import com.drabenix.error.TLException;
import com.drabenix.error.jmsadapter.UnableToProcessRedoException;
import com.drabenix.error.server.DatasourceRedoLogProcessorException;
import com.drabenix.server.admin.TLSAdministrative;
import com.drabenix.server.replication.redo.RedoConstants;
import com.drabenix.server.replication.redo.header.DatasourceRedoHeader;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.QueryRuntime;

public class DatasourceRedoLogProcessor extends AbstractRedoLogProcessor
{
	public DatasourceRedoLogProcessor( String a_logEntryId,
									   DatasourceRedoHeader a_redoHeader )
	{
		super( a_logEntryId, a_redoHeader );
	}

	@Override
	public void execute( QueryRuntime a_qri ) throws TLException
	{
		try
		{
			TLSAdministrative l_tls = new TLSAdministrative();
			DatasourceRedoHeader l_header = (DatasourceRedoHeader) m_logEntryHeader;

			// Create passes the entry's document id alongside the header fields, while update,
			// delete and logging changes address the existing data source by a QName built from
			// its name and adapter name.
			switch ( m_operationType )
			{
				case RedoConstants.CREATE:

					l_tls.createDataSource( a_qri,
											l_header.getName(),
											l_header.getAdapterName(),
											l_header.getConfiguration(),
											l_header.getDescription(),
											getInternalEntryId().getDocumentId()
																.getId() );
					break;

				case RedoConstants.UPDATE:

					l_tls.alterDataSource( new QName( new CharString( l_header.getName() ),
													  new CharString( l_header.getAdapterName() ) ),
										   l_header.getConfiguration(),
										   l_header.getDescription() );
					break;

				case RedoConstants.DELETE:

					l_tls.dropDataSource( a_qri,
										  new QName( new CharString( l_header.getName() ),
													 new CharString( l_header.getAdapterName() ) ) );
					break;

				case RedoConstants.ALTER_DATASOURCE_LOGGING:

					TLSAdministrative.alterDataSourceLogging( new QName( new CharString( l_header.getName() ),
																		 new CharString( l_header.getAdapterName() ) ),
															  l_header.isLogEnable(),
															  l_header.getLogLevel(),
															  l_header.getLogLocation(),
															  new Integer( l_header.getLogMaxSize() ),
															  new Integer( l_header.getLogMaxRollover() ) );

					break;

				default:

					// The assertion only fires when assertions are enabled; otherwise the unknown
					// operation type is reported through the exception's arguments.
					assert false : "warning: unrecognized the datasource operation type: "
								   + m_operationType;

					UnableToProcessRedoException ex = new UnableToProcessRedoException();
					ex.setArguments( Integer.toString( m_operationType ) );
					throw ex;
			}
		}
		catch( TLException e )
		{
			DatasourceRedoLogProcessorException l_ex = new DatasourceRedoLogProcessorException( e );
			l_ex.setArguments( getName(), m_operationType );
			throw l_ex;
		}
	}

	/**
	 * Reads the name from the header for the error arguments; the cast assumes the header given to
	 * the constructor is a DatasourceRedoHeader.
	 */
	private String getName()
	{
		return ( (DatasourceRedoHeader)m_logEntryHeader).getName();
	}
}
