package com.drabenix.server.names;

import com.drabenix.error.server.IdLookupException;

/**
 * Simple implementation of {@link Name}.
 * Subclasses are only required to implement the abstract method {@link Name#getAssociatedId()}.
 * 
 */
public abstract class CacheableAbstractName implements Name
{

	/**
	 * These fields are not final because setName can change the name. Renaming changes equals and
	 * hashCode, so an instance stored as a hash key must not be renamed while it is stored.
	 */
	private String m_name; // This is stored separately from the id since there might
	// not be an associated real id for this name, e.g if it
	// didn't yet exist and we're creating it or if it did exist
	// but was deleted
	private Name m_parentName;
	public final static String ADMIN_STRING = "admin";
	public final static String COLLECTION_STRING = "collection";


	/**
	 * Initialize the name with the stringified version of its name and the parent name (if any).
	 * 
	 * @param parentName
	 *            The name of the parent of this name or <code>null</code> if this name has no parent.
	 * @param name
	 *            The stringified version of this name, for example, if this name is for the database with id 'Admin',
	 *            then name should be 'Admin'. If this is name is for the collection with id 'database',
	 *            then the name should be 'database'.
	 */
	public CacheableAbstractName(Name parentName, String name)
	{

		// A null parent becomes Name.NO_NAME, so equals and hashCode can use the parent without a
		// null check.
		m_parentName = parentName;
		if (m_parentName == null)
			m_parentName = Name.NO_NAME;

		m_name = name;

	}


	/* (non-Javadoc)
	 * @see com.drabenix.server.names.Name#getName()
	 */
	public String getName()
	{
		return m_name;
	}


	public void setName(String name)
	{
		m_name = name;
	}


	/* (non-Javadoc)
	 * @see com.drabenix.server.names.Name#getParentName()
	 */
	public Name getParentName()
	{
		return m_parentName;
	}


	/* (non-Javadoc)
	 * @see com.drabenix.server.names.Name#hasAssocatedId()
	 */
	public boolean hasAssocatedId()
	{
		// A NO_ID result and a failed lookup both count as having no id. Calling this may run the
		// subclass's lookup.
		try
		{
			return !Id.NO_ID.equals(this.getAssociatedId());
		}
		catch (IdLookupException e)
		{
			return false;
		}
	}


	public boolean equals(Object obj)
	{
		if (obj == null)
			return false;
		try
		{
			Name other = (Name) obj;
			return this.getName().equals(other.getName())
					&& this.getParentName().equals(other.getParentName());
		}
		catch (ClassCastException e)
		{
			return false;
		}
	}


	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode()
	{
		return this.getParentName().hashCode() ^ this.getName().hashCode();
	}


	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		return getName();
	}


	/**
	 * Names are only identifiers, so save always throws.
	 */
	public void save()
	{
		throw new UnsupportedOperationException("Save has no meaning on names");
	}


	/**
	 * Names are only identifiers, so delete always throws.
	 */
	public void delete()
	{
		throw new UnsupportedOperationException("Delete has no meaning on names");
	}


	public boolean idExists()
	{
		// This always returns false here.
		return false;
	}
}
