/*
 * Converts a CustomFeature's name to text with FeatureGroupConstants.toString, and back with
 * stringToFeature. Both newInstance overloads return null, and resetValue does nothing.
 */
package com.drabenix.server.fieldhandlers;

import com.drabenix.server.dataobjects.CustomFeature;
import com.drabenix.server.features.FeatureGroupConstants;

import org.exolab.castor.mapping.AbstractFieldHandler;

/**
 * Has no declared constructor, so only the implicit no-argument one exists.
 */
public class FeatureGroupHandler extends AbstractFieldHandler
{
	public Object getValue(Object object) throws IllegalStateException
	{
		if (object == null)
		{
			return null;
		}
		
		// The null check above means only a real CustomFeature reaches the cast and conversion.
		return FeatureGroupConstants.toString(((CustomFeature) object).getName());
	}

	/**
	 * Both overloads return null, so no placeholder group name is created.
	 */
	public Object newInstance(Object parent) throws IllegalStateException
	{
		return null;
	}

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
	 * There is no null check, so a null object raises a NullPointerException, and a null value is
	 * passed to stringToFeature unchanged.
	 */
	public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException
	{
		((CustomFeature) object).setName(FeatureGroupConstants.stringToFeature((String) value));
	}
}
