/*
 * Replays a replicated path alias change: create registers an alias for a path and delete drops an
 * alias, both through TLSAdministrative with the query runtime. Any TLException is rewrapped with
 * the alias and operation type.
 */
package com.drabenix.server.replication.redo.processor;

import com.drabenix.error.TLException;
import com.drabenix.error.jmsadapter.UnableToProcessRedoException;
import com.drabenix.error.server.PathaliasRedoLogProcessorException;
import com.drabenix.server.admin.TLSAdministrative;
import com.drabenix.server.replication.redo.RedoConstants;
import com.drabenix.server.replication.redo.header.PathaliasRedoHeader;
import com.drabenix.xquery.QueryRuntime;

public class PathaliasRedoLogProcessor extends AbstractRedoLogProcessor
{
	public PathaliasRedoLogProcessor( String a_logEntryId,
								      PathaliasRedoHeader a_redoHeader )
	{
		super( a_logEntryId, a_redoHeader );
	}


	@Override
	public void execute( QueryRuntime a_qri ) throws TLException
	{
		try
		{
			TLSAdministrative l_tls = new TLSAdministrative();
			PathaliasRedoHeader l_header = (PathaliasRedoHeader) m_logEntryHeader;

			// Only create and delete are handled; an update code falls to the default and is
			// reported as an unprocessable redo.
			switch ( m_operationType )
			{
				case RedoConstants.CREATE:

					l_tls.createPathAlias( a_qri,
										   l_header.getAlias(),
										   l_header.getPath() );
					break;

				case RedoConstants.DELETE:

					l_tls.dropPathAlias( a_qri,
										 l_header.getAlias() );
					break;

				default:

					assert false : "warning: unrecognized the pathalias operation type: "
								   + m_operationType;

					UnableToProcessRedoException ex = new UnableToProcessRedoException();
					ex.setArguments( Integer.toString( m_operationType ) );
					throw ex;
			}
		}
		catch( TLException e )
		{
			PathaliasRedoLogProcessorException l_ex = new PathaliasRedoLogProcessorException( e );
			l_ex.setArguments( getAlias(), m_operationType );
			throw l_ex;
		}
	}

	/**
	 * Supplies the alias for the error arguments; assumes the header is a PathaliasRedoHeader.
	 */
	private String getAlias()
	{
		return ( (PathaliasRedoHeader)m_logEntryHeader).getAlias();
	}
}
