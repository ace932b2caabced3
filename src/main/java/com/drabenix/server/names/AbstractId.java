package com.drabenix.server.names;

/**
 * Simple implementation of {@link Id}.
 * Subclasses are only required to implement the abstract method {@link Id#getAssociatedName()}.
 * 
 */
public abstract class AbstractId implements Id
{
	private final String m_id; // This is stored separately from the name since there might
	// not be an associated real name for this Id, e.g if it didn't
	// yet exist and we're creating it or if it did exist but was
	// deleted
	private final Id m_parentId;


	public AbstractId(Id parentId, String id)
	{
		// A null parent is replaced by Id.NO_ID, so equals and hashCode can call getParentId()
		// without a null check.
		if (parentId == null)
			m_parentId = Id.NO_ID;
		else
			m_parentId = parentId;

		m_id = id;
	}


	/* (non-Javadoc)
	 * @see com.drabenix.server.names.Id#getId()
	 */
	public String getId()
	{
		return m_id;
	}


	/* (non-Javadoc)
	 * @see com.drabenix.server.names.Id#getParentId()
	 */
	public Id getParentId()
	{
		return m_parentId;
	}


	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		return getId();
	}


	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj)
	{
		// Two ids are equal only if both the id string and the parent id match. Any object that is
		// not an Id fails the cast and gives false.
		try
		{
			if (obj == null)
				return false;
			Id other = (Id) obj;
			return this.getId().equals(other.getId())
					&& this.getParentId().equals(other.getParentId());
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
		// This combines the same two parts that equals compares, so equal ids get equal hashes.
		return this.getParentId().hashCode() ^ this.getId().hashCode();
	}
}
