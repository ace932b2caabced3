/*
 * Maps a Grant's TLSPermissionConstant to and from its name string for Castor. getValue returns
 * the permission's name, or null when the grant has none. setValue looks the constant up by name
 * with TLSPermissionConstant.get. Both newInstance overloads return NONE_PERMISSION, and
 * resetValue does nothing.
 */
package com.drabenix.server.fieldhandlers;

import com.drabenix.server.dataobjects.Grant;
import com.drabenix.server.security.TLSPermissionConstant;

import org.exolab.castor.mapping.AbstractFieldHandler;

public class GrantFieldHandler extends AbstractFieldHandler
{
	/**
	 * @see org.exolab.castor.mapping.FieldHandler#getValue(java.lang.Object)
	 */
	public Object getValue(Object object) throws IllegalStateException
	{
		if (object == null)
		{
			return null;
		}
        
		// A grant may hold no permission, so the result is checked before getName is called on it.
		TLSPermissionConstant permission = ((Grant) object).getPermission();
		
		// A missing permission is written as null rather than as a name.
		if (permission == null)
		{
			return null;
		}
        else
        {
            return permission.getName();
        }
	}

	/**
	 * @see org.exolab.castor.mapping.FieldHandler#newInstance(java.lang.Object)
	 */
	public Object newInstance(Object parent) throws IllegalStateException
	{
        // The shared NONE_PERMISSION constant is returned instead of a newly built object.
        return TLSPermissionConstant.NONE_PERMISSION;
	}

	/**
	 * @see org.exolab.castor.mapping.FieldHandler#newInstance(java.lang.Object, java.lang.Object[])
	 */
	public Object newInstance(Object parent, Object[] args) throws IllegalStateException
	{
		return TLSPermissionConstant.NONE_PERMISSION;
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
		// A null value is skipped, so the current permission is kept.
		if (value == null)
		{
			return;
		}

		((Grant) object).setPermission(TLSPermissionConstant.get((String) value));
	}
}
