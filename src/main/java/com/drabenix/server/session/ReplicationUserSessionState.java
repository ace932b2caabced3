/*
 * System-user session state that reports the REPLICATION_USER type and always answers true for
 * replication mode.
 */
package com.drabenix.server.session;

public class
ReplicationUserSessionState
	extends	SystemUserSessionState
{
	protected
	ReplicationUserSessionState ()
	{
	}

	@Override
	public SessionStateType
	getSessionStateType ()
	{
		return SessionStateType.REPLICATION_USER;
	}

	public boolean
	isInReplicationMode ()
	{
		return true;
	}
}
