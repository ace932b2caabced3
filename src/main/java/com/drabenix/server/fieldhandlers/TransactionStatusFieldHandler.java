/*
 * Writes a TransactionStatus to Castor one way only, as the toString of its type. Any setValue
 * call throws, so this field can be marshalled but not read back. Both newInstance overloads
 * return the shared BaseStatus.STATUS_UNKNOWN, and resetValue does nothing.
 */
package com.drabenix.server.fieldhandlers;

import com.drabenix.server.dataobjects.TransactionStatus;
import com.drabenix.server.transaction.status.BaseStatus;

import org.exolab.castor.mapping.AbstractFieldHandler;

public class TransactionStatusFieldHandler extends AbstractFieldHandler
{

	public TransactionStatusFieldHandler()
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

		// Only the status itself is null-checked, so a status whose getType returns null raises a
		// NullPointerException here.
		return ((TransactionStatus) object).getType().toString();
	}

	/**
	 * @see org.exolab.castor.mapping.FieldHandler#newInstance(java.lang.Object)
	 */
	public Object newInstance(Object parent) throws IllegalStateException
	{
		// STATUS_UNKNOWN is a shared constant, and both overloads return it.
		return BaseStatus.STATUS_UNKNOWN;
	}

	/**
	 * @see org.exolab.castor.mapping.FieldHandler#newInstance(java.lang.Object, java.lang.Object[])
	 */
	public Object newInstance(Object parent, Object[] args) throws IllegalStateException
	{
		return BaseStatus.STATUS_UNKNOWN;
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
		// Every call throws, even with a null value, so unmarshalling a document that holds this
		// field fails at this point.
		throw new IllegalStateException("It is not supported to turn a string back into a TransactionStatus.");
	}
}
