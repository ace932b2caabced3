/*
 * Maps a CollectionDescriptor's parent database to its id string for Castor. getValue reads
 * getParentDatabase().getId(). setValue goes the other way and wraps the incoming string in a new
 * DatabaseId. Both newInstance overloads return the shared Id.NO_ID constant, and resetValue does
 * nothing.
 */
package com.drabenix.server.fieldhandlers;

import com.drabenix.server.dataobjects.CollectionDescriptor;
import com.drabenix.server.names.DatabaseId;
import com.drabenix.server.names.Id;

import org.exolab.castor.mapping.AbstractFieldHandler;

public class CollectionParentDatabaseFieldHandler extends AbstractFieldHandler
{

	public CollectionParentDatabaseFieldHandler()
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

		// Only the descriptor is null-checked, so a descriptor whose getParentDatabase returns
		// null raises a NullPointerException here.
		return ((CollectionDescriptor) object).getParentDatabase().getId();
	}

	/**
	 * @see org.exolab.castor.mapping.FieldHandler#newInstance(java.lang.Object)
	 */
	public Object newInstance(Object parent) throws IllegalStateException
	{
		// Both overloads return the same Id.NO_ID instance rather than a fresh object.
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
		// A null value leaves the current parent database unchanged.
		if (value == null)
		{
			return;
		}

		((CollectionDescriptor) object).setParentDatabase(new DatabaseId((String) value));
	}
}
