/*
 * Replays a replicated permission change for a URI by mapping grant, revoke and set operations
 * onto static TLSAdministrative calls, passing the permissions and groups carried in the header.
 * Failures are logged through RedoLogger and then rewrapped with the URI and operation type.
 */
package com.drabenix.server.replication.redo.processor;

import com.drabenix.error.TLException;
import com.drabenix.error.jmsadapter.UnableToProcessRedoException;
import com.drabenix.error.server.PermissionRedoLogProcessorException;
import com.drabenix.server.admin.TLSAdministrative;
import com.drabenix.server.replication.log.RedoLogger;
import com.drabenix.server.replication.redo.RedoConstants;
import com.drabenix.server.replication.redo.header.PermissionRedoHeader;
import com.drabenix.xquery.QueryRuntime;

public class PermissionRedoLogProcessor extends AbstractRedoLogProcessor
{
	public PermissionRedoLogProcessor( String a_logEntryId,
							           PermissionRedoHeader a_redoHeader )
	{
		super( a_logEntryId, a_redoHeader );
	}

	@Override
	public void execute( QueryRuntime a_qri ) throws TLException
	{
		// Declared outside the try so the error arguments can report the URI; it is still null if
		// the failure happens before the header is read.
		String l_uri = null;

		try
		{
			new TLSAdministrative();
			PermissionRedoHeader l_header = (PermissionRedoHeader) m_logEntryHeader;

			l_uri = l_header.getUri();

			switch ( m_operationType )
			{
				case RedoConstants.PERMISSION_GRANT:

					TLSAdministrative.grantPermission( a_qri,
													   l_uri,
													   l_header.getPermissions(),
													   l_header.getGroups() );
					break;

				case RedoConstants.PERMISSION_REVOKE:

					TLSAdministrative.revokePermission( a_qri,
													    l_uri,
													    l_header.getPermissions(),
													    l_header.getGroups() );
					break;

				// Set takes a single group, the first element of the header's group array, whereas
				// grant and revoke take the whole array; an empty array here fails with an index
				// exception that the TLException catch does not wrap.
				case RedoConstants.PERMISSION_SET:

					TLSAdministrative.setPermission( a_qri,
													 l_uri,
													 l_header.getPermissions(),
													 l_header.getGroups()[0] );
					break;

				default:

					assert false : "warning: unrecognized the permission operation type: "
								   + m_operationType;

					UnableToProcessRedoException ex = new UnableToProcessRedoException();
					ex.setArguments( Integer.toString( m_operationType ) );
					throw ex;
			}
		}
		catch( TLException e )
		{
			RedoLogger.getInstance().logError( e.getMessage() );

			PermissionRedoLogProcessorException l_ex = new PermissionRedoLogProcessorException( e );
			l_ex.setArguments( l_uri, m_operationType );
			throw l_ex;
		}
	}
}
