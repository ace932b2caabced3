/*
 * Maps a CollectionDocument's URI string to and from a Castor-mapped field. getValue reads the URI
 * through getUri, and setValue casts the incoming value to String and stores it with setUri. Both
 * newInstance overloads build an InternalEntryId, and resetValue does nothing.
 */
package com.drabenix.server.fieldhandlers;

import com.drabenix.server.dataobjects.CollectionDocument;
import com.drabenix.server.entryid.InternalEntryId;

import org.exolab.castor.mapping.AbstractFieldHandler;

public class CollectionFieldHandler extends AbstractFieldHandler
{

	public CollectionFieldHandler()
	{
		super();
	}

	/**
	 * @see org.exolab.castor.mapping.FieldHandler#getValue(java.lang.Object)
	 */
	public Object getValue(Object object) throws IllegalStateException
	{
		// Returning null for a missing owner keeps getUri from being called on null.
		if (object == null)
		{
			return null;
		}

		return ((CollectionDocument) object).getUri();
	}

	/**
	 * @see org.exolab.castor.mapping.FieldHandler#newInstance(java.lang.Object)
	 */
	public Object newInstance(Object parent) throws IllegalStateException
	{
		// Each call builds a new InternalEntryId, and the parent argument is not consulted.
		return new InternalEntryId();
	}

	/**
	 * @see org.exolab.castor.mapping.FieldHandler#newInstance(java.lang.Object, java.lang.Object[])
	 */
	public Object newInstance(Object parent, Object[] args) throws IllegalStateException
	{
		return new InternalEntryId();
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
		// A null value is skipped, so the document keeps its current URI instead of having it
		// cleared.
		if (value == null)
		{
			return;
		}

		((CollectionDocument) object).setUri((String) value);
	}

}
