/*
 * Maps a UserDocument's User to and from the user's login name for Castor. getValue reads
 * getUser().getLoginName(). setValue resolves a name through the singleton UserInstanceFactory. A
 * checked UserException becomes IllegalStateException on read and IllegalArgumentException on
 * write. Both newInstance overloads build new User(true), and resetValue does nothing.
 */
package com.drabenix.server.fieldhandlers;

import com.drabenix.error.server.UserException;
import com.drabenix.server.dataobjects.UserDocument;
import com.drabenix.server.user.User;
import com.drabenix.server.user.UserInstanceFactory;

import org.exolab.castor.mapping.AbstractFieldHandler;

public class UserFieldHandler extends AbstractFieldHandler
{

	public UserFieldHandler()
	{
		super();
	}

	/**
	 * @see org.exolab.castor.mapping.FieldHandler#getValue(java.lang.Object)
	 */
	public Object getValue(Object object) throws IllegalStateException
	{
		// A null document yields null before getUser is reached.
		if (object == null)
		{
			return null;
		}

		// If the login name cannot be read because of a UserException, an IllegalStateException
		// is thrown.
		try
		{
			// A document whose getUser returns null raises a NullPointerException here, outside
			// the UserException handling.
			return ((UserDocument) object).getUser().getLoginName();
		}
		catch (UserException e)
		{
			// The cast is needed because initCause returns Throwable; the UserException is kept as
			// the cause.
			throw (IllegalStateException) new IllegalStateException("Unable to retrieve Login name from user.").initCause(e);
		}
	}

	/**
	 * @see org.exolab.castor.mapping.FieldHandler#newInstance(java.lang.Object)
	 */
	public Object newInstance(Object parent) throws IllegalStateException
	{
		// Each call builds a new User with the argument true; the parent is ignored.
		return new User(true);
	}

	/**
	 * @see org.exolab.castor.mapping.FieldHandler#newInstance(java.lang.Object, java.lang.Object[])
	 */
	public Object newInstance(Object parent, Object[] args) throws IllegalStateException
	{
		return new User(true);
	}

	/**
	 * @see org.exolab.castor.mapping.FieldHandler#resetValue(java.lang.Object)
	 */
	public void resetValue(Object object) throws IllegalStateException, IllegalArgumentException
	{
		// we ignore this.
	}

	/**
	 * @see org.exolab.castor.mapping.FieldHandler#setValue(java.lang.Object, java.lang.Object)
	 */
	public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException
	{

		// With no null check on value, a null name goes straight to getUser, and a failing lookup
		// leaves the document's user unchanged.
		try
		{
			((UserDocument) object).setUser(UserInstanceFactory.getInstance().getUser((String) value));
		}
		catch (UserException e)
		{
			// Wrapping the checked UserException this way lets it pass through a method signature
			// that cannot declare it.
			throw (IllegalArgumentException) new IllegalArgumentException("Unable to create User from give value.").initCause(e);
		}
	}
}
