/*
 * Maps a DataSourceDocument's name, a DataSourceId, to and from its id string for Castor. getValue
 * reads getName().getId(). setValue builds a new DataSourceId from the string and turns a checked
 * IdCreationException into an IllegalArgumentException. Both newInstance overloads return the
 * shared Id.NO_ID, and resetValue does nothing.
 */
package com.drabenix.server.fieldhandlers;

import com.drabenix.error.server.IdCreationException;
import com.drabenix.server.dataobjects.DataSourceDocument;
import com.drabenix.server.names.DataSourceId;
import com.drabenix.server.names.Id;

import org.exolab.castor.mapping.AbstractFieldHandler;

public class DataSourceFieldHandler extends AbstractFieldHandler
{

	public DataSourceFieldHandler()
	{
		super();
	}

	/**
	 * @see org.exolab.castor.mapping.FieldHandler#getValue(java.lang.Object)
	 */
	public Object getValue(Object object) throws IllegalStateException
	{
		if (object == null)
		{
			return null;
		}

		// A document whose getName returns null raises a NullPointerException here, because only
		// the owner is checked.
		return ((DataSourceDocument) object).getName().getId();
	}

	/**
	 * @see org.exolab.castor.mapping.FieldHandler#newInstance(java.lang.Object)
	 */
	public Object newInstance(Object parent) throws IllegalStateException
	{
		// The shared Id.NO_ID constant is returned, so no new id is built.
		return Id.NO_ID;
	}

	/**
	 * @see org.exolab.castor.mapping.FieldHandler#newInstance(java.lang.Object, java.lang.Object[])
	 */
	public Object newInstance(Object parent, Object[] args) throws IllegalStateException
	{
		return Id.NO_ID;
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
		// A null value is skipped, so the current name stays in place.
		if (value == null)
		{
			return;
		}

		// The FieldHandler methods cannot declare IdCreationException, so the constructor's
		// failure must be caught and rethrown as an unchecked exception.
		try
		{
			((DataSourceDocument) object).setName(new DataSourceId((String) value));
		}
		catch (IdCreationException e)
		{
			// initCause returns Throwable, so the cast restores the IllegalArgumentException type
			// while keeping the original error as its cause.
			throw (IllegalArgumentException) new IllegalArgumentException("Unable to create DataSourceId from given value").initCause(e);
		}
	}

}
