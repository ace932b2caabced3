/*
 * Session state for an ordinary user, built either by looking up and authenticating a user by name
 * or from an already resolved user, with admin rights coming from membership in the "admin"
 * security group.
 */
package com.drabenix.server.session;

import com.drabenix.error.server.UserException;
import com.drabenix.server.user.User;
import com.drabenix.server.user.UserInstanceFactory;

public class
NormalUserSessionState
	extends AbstractSessionState
{
	public
	NormalUserSessionState (String userName, String password)
		throws UserException
	{
		m_associatedUser = UserInstanceFactory.getUser (userName);
		// Authentication runs only after the lookup has resolved a user.
		m_associatedUser.authenticate (password);
	}

	protected
	NormalUserSessionState (User associatedUser)
	{
		super (associatedUser);
	}

	@Override
	public SessionStateType
	getSessionStateType ()
	{
		return SessionStateType.NORMAL_USER;
	}

	public ActiveSessionList
	getActiveSessionList ()
	{
		return ActiveUserSessionList.getUserListInstance ();
	}

	@Override
	public boolean
	isAdmin ()
	{
		return getUser ().isMemberOfSecurityGroup ("admin");
	}
}
