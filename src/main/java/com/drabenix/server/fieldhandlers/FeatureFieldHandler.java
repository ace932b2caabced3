/*
 * Converts a Feature's name to text with FeatureConstants.toString, and back from text with
 * FeatureConstants.getFeatureConstant. Both newInstance overloads return null, and resetValue does
 * nothing.
 */
package com.drabenix.server.fieldhandlers;

import com.drabenix.server.dataobjects.Feature;
import com.drabenix.server.features.FeatureConstants;

import org.exolab.castor.mapping.AbstractFieldHandler;

public class FeatureFieldHandler extends AbstractFieldHandler
{

	public FeatureFieldHandler()
	{
		super();
	}

	/**
	 * @see org.exolab.castor.mapping.FieldHandler#getValue(java.lang.Object)
	 */
	public Object getValue(Object object) throws IllegalStateException
	{
		// A null feature yields null instead of a NullPointerException from getName.
		if (object == null)
		{
			return null;
		}

		return FeatureConstants.toString(((Feature) object).getName());
	}

	/**
	 * @see org.exolab.castor.mapping.FieldHandler#newInstance(java.lang.Object)
	 */
	public Object newInstance(Object parent) throws IllegalStateException
	{
		// No placeholder instance is offered, so the handler supplies none for either overload.
		return null;
	}

	/**
	 * @see org.exolab.castor.mapping.FieldHandler#newInstance(java.lang.Object, java.lang.Object[])
	 */
	public Object newInstance(Object parent, Object[] args) throws IllegalStateException
	{
		return null;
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
		// Here the owning object is checked rather than the value, so a null value still goes to
		// getFeatureConstant and whatever it returns is stored.
		if (object == null)
		{
			return;
		}

		((Feature) object).setName(FeatureConstants.getFeatureConstant((String) value));
	}
}
