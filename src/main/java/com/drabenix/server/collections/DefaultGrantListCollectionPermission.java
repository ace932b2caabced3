/*
 * Builds once, at class load, a grant list giving the group named default seven collection and
 * document permissions, and returns a new list holding those grants on each request.
 */
package com.drabenix.server.collections;

import com.drabenix.server.dataobjects.Grant;
import com.drabenix.server.dataobjects.GrantList;
import com.drabenix.server.security.TLSPermissionConstant;

final class DefaultGrantListCollectionPermission
{
	private static final GrantList m_grantList = new GrantList();

	/**
	 * Each constructor call appends its grant to the shared static list; the instances themselves
	 * are discarded.
	 */
	static
	{
		new DefaultGrantListCollectionPermission(TLSPermissionConstant.COLLECTION_READ_PERMISSION);
		new DefaultGrantListCollectionPermission(TLSPermissionConstant.COLLECTION_UPDATE_PERMISSION);
		new DefaultGrantListCollectionPermission(TLSPermissionConstant.COLLECTION_DELETE_PERMISSION);
		new DefaultGrantListCollectionPermission(TLSPermissionConstant.DOCUMENT_CREATE_PERMISSION);
		new DefaultGrantListCollectionPermission(TLSPermissionConstant.DOCUMENT_READ_PERMISSION);
		new DefaultGrantListCollectionPermission(TLSPermissionConstant.DOCUMENT_UPDATE_PERMISSION);
		new DefaultGrantListCollectionPermission(TLSPermissionConstant.DOCUMENT_DELETE_PERMISSION);
	}

	private DefaultGrantListCollectionPermission(TLSPermissionConstant permission)
	{
		Grant grant = new Grant();
		grant.addGroup("default");
		grant.setPermission(permission);
		m_grantList.addGrant(grant);
	}

	private static GrantList copyGrantList(GrantList grantList)
	{
		GrantList copy = new GrantList();
		// Grants are added to the new list in their index order.
		for (int n = 0; n < grantList.getGrantCount(); n++)
		{
			Grant grant = grantList.getGrant(n);
			copy.addGrant(grant);
		}
		return copy;
	}

	public static GrantList getDefaultGrantListCollectionPermission()
	{
		return copyGrantList(m_grantList);
	}
}
