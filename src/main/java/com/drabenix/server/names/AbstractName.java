package com.drabenix.server.names;

import com.drabenix.error.server.IdLookupException;

/**
 * Simple implementation of {@link Name}.
 * Subclasses are only required to implement the abstract method {@link Name#getAssociatedId()}.
 * 
 */
public abstract class AbstractName implements Name
{

	private final String m_name; // This is stored separately from the id since there might
	// not be an associated real id for this name, e.g if it
	// didn't yet exist and we're creating it or if it did exist
	// but was deleted
	private final Name m_parentName;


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
	public AbstractName(Name parentName, String name)
	{

		// A null parent is replaced by Name.NO_NAME, so equals and hashCode can use the parent
		// without a null check.
		if (parentName == null)
			m_parentName = Name.NO_NAME;
		else
			m_parentName = parentName;

		m_name = name;

	}


	/* (non-Javadoc)
	 * @see com.drabenix.server.names.Name#getName()
	 */
	public String getName()
	{
		return m_name;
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
		// A lookup that returns Id.NO_ID and a lookup that throws both count as having no id.
		// Calling this may run the subclass's lookup.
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
		// Names are equal only if both the string and the parent name match, so the same string
		// under two parents gives two different names. The associated id is not compared.
		try
		{
			if (obj == null)
				return false;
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


	public boolean idExists()
	{
		// This always returns false here.
		return false;
	}
}
