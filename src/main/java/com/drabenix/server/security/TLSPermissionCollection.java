/*
 * Holds the single shared PermissionCollection that TLSPolicy hands out for every code source. The
 * private constructor fills it once and then marks it read-only. Its implies grants every non-TLS
 * permission outright. For a TLSPermission it lets the requested permission judge itself against
 * the owned entries, so the result comes down to that permission's check of the current request.
 */
package com.drabenix.server.security;

import com.drabenix.server.dataobjects.GrantList;

import java.security.PermissionCollection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

final public class TLSPermissionCollection extends PermissionCollection {
	private static final PermissionCollection RESTRICTED_PERMISSION_COLLECTION = new TLSPermissionCollection();

	private List<java.security.Permission> m_permissions = Collections.synchronizedList(new ArrayList<java.security.Permission>());

	private TLSPermissionCollection() {
		super();
		initialize();
		super.setReadOnly();
	}

	public static PermissionCollection getPermissionCollection() {
		return RESTRICTED_PERMISSION_COLLECTION;
	}

	public void add(java.security.Permission permission) {
		m_permissions.add(permission);
	}

	public Enumeration<java.security.Permission> elements() {
		return new Enumeration<java.security.Permission>() {
			private final Iterator<java.security.Permission> iterator = m_permissions.iterator();

			public boolean hasMoreElements() {
				return iterator.hasNext();
			}

			public java.security.Permission nextElement() {
				return iterator.next();
			}
		};
	}

	public boolean implies(java.security.Permission permission) {
		boolean implies = false;
		
		if( !TLSPermission.isTLSPermissionType(permission) ) {
			implies = true;
		}
		else {		
			// The first owned entry is a TLSPermission, so the requested permission's implies runs
			// its request check. The NonTLSPermission entry after it makes that call return false.
			for (Iterator iterator = m_permissions.iterator(); iterator.hasNext() && !implies;) {
				java.security.Permission ownedPermission = (java.security.Permission) iterator.next();
				implies = permission.implies(ownedPermission);
			}
		}

		return implies;
	}
	
	/**
	 * Registers the permissions held by this collection.
	 */
	private void initialize() {
		add( new TLSPermission(new GrantList(), TLSPermissionConstant.NONE_PERMISSION));		
                add( new NonTLSPermission( NonTLSPermission.class.getName() ));
	}
}
