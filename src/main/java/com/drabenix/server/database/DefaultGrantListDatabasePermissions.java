/*
 * Builds, when the class loads, one shared list of grants giving the "default" group database
 * read, update and delete permission plus collection create permission. Callers only receive new
 * list objects filled from it.
 */
package com.drabenix.server.database;

import com.drabenix.server.dataobjects.Grant;
import com.drabenix.server.dataobjects.GrantList;
import com.drabenix.server.security.TLSPermissionConstant;

public final class DefaultGrantListDatabasePermissions
{
	private final static GrantList m_grantList = new GrantList();
	
	static
	{		
		// Each constructor call exists only to append one grant to the shared list, so the order
		// of these lines is the order of the grants.
		new DefaultGrantListDatabasePermissions(TLSPermissionConstant.DATABASE_READ_PERMISSION);
		new DefaultGrantListDatabasePermissions(TLSPermissionConstant.DATABASE_UPDATE_PERMISSION);
		new DefaultGrantListDatabasePermissions(TLSPermissionConstant.DATABASE_DELETE_PERMISSION);
		new DefaultGrantListDatabasePermissions(TLSPermissionConstant.COLLECTION_CREATE_PERMISSION);
	}
	
	private DefaultGrantListDatabasePermissions(TLSPermissionConstant permission)
	{
        Grant grant = new Grant();
        grant.addGroup("default");
        grant.setPermission(permission);
        
        m_grantList.addGrant(grant);
	}
	
	private static GrantList copyGrantList(GrantList original)
	{
		GrantList newGrantList = new GrantList();
		// Adding to or removing from the returned list leaves the shared list unchanged.
		for(int i = 0; i < original.getGrantCount(); ++i)
			newGrantList.addGrant(original.getGrant(i));
		
		return newGrantList;
	}
	
	/**
	 * Returns a copy of the grant list to avoid unwanted modification
	 */
	public static GrantList getDefaultGrantListDatabasePermissions()
	{
		return copyGrantList(m_grantList);
	}
}
