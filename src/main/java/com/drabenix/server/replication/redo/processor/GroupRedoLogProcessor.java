/*
 * Replays a replicated group change by mapping the operation type onto create, alter or drop calls
 * on TLSAdministrative, using the group name and comment from the header. Any TLException is
 * rewrapped with the group name and operation type.
 */
package com.drabenix.server.replication.redo.processor;

import com.drabenix.error.TLException;
import com.drabenix.error.jmsadapter.UnableToProcessRedoException;
import com.drabenix.error.server.GroupRedoLogProcessorException;
import com.drabenix.server.admin.TLSAdministrative;
import com.drabenix.server.replication.redo.RedoConstants;
import com.drabenix.server.replication.redo.header.GroupRedoHeader;
import com.drabenix.xquery.QueryRuntime;

public class GroupRedoLogProcessor extends AbstractRedoLogProcessor
{
	public GroupRedoLogProcessor( String a_logEntryId, GroupRedoHeader a_redoHeader )
	{
		super( a_logEntryId, a_redoHeader );
	}

	@Override
	public void execute( QueryRuntime a_qri ) throws TLException
	{
		try
		{
			TLSAdministrative l_tls = new TLSAdministrative();
			GroupRedoHeader l_header = (GroupRedoHeader) m_logEntryHeader;
			switch ( m_operationType )
			{
				// Only create passes the entry's document id, alongside the name and comment;
				// update and delete address the group by name alone.
				case RedoConstants.CREATE:

					l_tls.createGroup( a_qri,
									   l_header.getName(),
									   l_header.getComment(),
									   getInternalEntryId().getDocumentId()
														   .getId() );
					break;

				case RedoConstants.UPDATE:

					l_tls.alterGroup( l_header.getName(),
									  l_header.getComment() );
					break;

				case RedoConstants.DELETE:

					l_tls.dropGroup( a_qri,
									 l_header.getName() );
					break;

				// Codes without a case here, such as clear or a permission code, end up in this
				// branch and are reported with the numeric type.
				default:

					assert false : "warning: unrecognized the group operation type: "
								   + m_operationType;

					UnableToProcessRedoException ex = new UnableToProcessRedoException();
					ex.setArguments( Integer.toString( m_operationType ) );
					throw ex;
			}
		}
		catch( TLException e )
		{
			GroupRedoLogProcessorException l_ex = new GroupRedoLogProcessorException( e );
			l_ex.setArguments( getGroupName(), m_operationType );
			throw l_ex;
		}
	}

	/**
	 * Used only for the error arguments; assumes the header is a GroupRedoHeader.
	 */
	private String getGroupName()
	{
		return ( (GroupRedoHeader)m_logEntryHeader).getName();
	}
}
