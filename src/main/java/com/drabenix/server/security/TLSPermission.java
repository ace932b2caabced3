/*
 * Represents one access right as a java.security.Permission whose check depends on the current
 * request, not on the permission it is compared with. The constructors record a name, the groups
 * granted the right, and whether administrators pass at once, either given directly or looked up
 * for a permission constant in a GrantList. The security manager reaches implies through
 * TLSPermissionCollection. implies then runs checkTLSPermission, which asks RequestStateManager
 * about system mode, the admin role and group membership. The static helpers wrap the security
 * manager check, and hasPermission turns an AccessControlException into false.
 */
package com.drabenix.server.security;

import com.drabenix.server.common.RequestStateManager;
import com.drabenix.server.dataobjects.Grant;
import com.drabenix.server.dataobjects.GrantList;

import java.security.AccessControlException;
import java.security.PermissionCollection;
import java.util.List;

public class TLSPermission extends java.security.Permission {
	private String m_permissionName;
	private String[] m_groupsGrantedPermission;
	private boolean m_adminMayExecute;
	//This only matters if adminMayExecute is false
	private boolean m_isSystemModeRequired;
	/**
	 * Groups used when the GrantList has no grant for the requested permission; administrators are
	 * also let through in that case.
	 */
	private static final String[] DEFAULT = { "admin", "default" };

	public TLSPermission(String permissionName, String[] groups, boolean adminMayExecute) {
		super(TLSPermission.class.getName());
		m_permissionName = permissionName;
		m_groupsGrantedPermission = groups;
		m_adminMayExecute = adminMayExecute;
                m_isSystemModeRequired = false;
		
		// Replaces a null group array with an empty one, so checkTLSPermission can loop over it
		// without testing for null.
		ensureValidGroups();
	}

	public TLSPermission(String permissionName, List<String> groups, boolean adminMayExecute) {
		this(permissionName, groups.toArray(new String[groups.size()]), adminMayExecute);
	}
	
	/**
	 * @param grantList -- grants that specify the access rights
	 * @param permission -- the permission to look up in the grant list
	 */
	public TLSPermission(GrantList grantList, TLSPermissionConstant permission) {
		super(TLSPermission.class.getName());
		m_permissionName = permission.getName();
		for (int i = 0, numberOfGrants = grantList.getGrantCount(); i < numberOfGrants; i++) {
			Grant grant = grantList.getGrant(i);
			// TLSPermissionConstant overloads equals only for String, so this call uses
			// Object.equals and matches by identity; that works because add keeps one instance per
			// name. Only the first matching grant counts.
			if (grant.getPermission().equals(permission)) {
				m_groupsGrantedPermission = grant.getGroup();
				// A grant that needs system mode turns off the automatic admin pass and turns on
				// the system-mode check; any other grant lets admins pass.
				m_adminMayExecute = !grant.getSystemModeRequired();
                                m_isSystemModeRequired = !m_adminMayExecute;
				break;
			}
		}
        //If no grant matches the permission, fall back to the default
        //groups and let administrators execute
		if (m_groupsGrantedPermission == null) {
                        m_groupsGrantedPermission = DEFAULT;
                        m_adminMayExecute = true;
                }
	}

	public String getPermissionName() {
		return m_permissionName;
	}

	public String getActions() {
		return "";
	}

    /**
     * Looks only at the argument's class: for any TLSPermission argument the result is this
     * permission's own check of the current request, and for anything else it is false.
     */
    public boolean implies(java.security.Permission permission) {
        boolean implies = false;

        if (isTLSPermissionType(permission))
        {
            implies = checkTLSPermission();
        }

        return implies;
    }


	/**
	 * The permissions collection is unmodifiable.
	 */
	public PermissionCollection newPermissionCollection() {
		return TLSPermissionCollection.getPermissionCollection();
	}

	/**
	 * Tell the calling code whether permission object passed in is another TLSPermission
	 */
	public boolean equals(Object permission) {
		// Any two TLSPermission instances count as equal whatever their names or groups, which
		// matches hashCode returning one constant.
		boolean isEqualPermission = false;

		//Make sure perm type is the same
		if (permission != null && permission.getClass().getName().equals(TLSPermission.class.getName()))
			isEqualPermission = true;

		return isEqualPermission;
	}

	public int hashCode() {
		return 1;
	}

    public static boolean isAdminUser()
    {
        return(RequestStateManager.includes("admin"));    
    }

    public static void checkAdminPermission() 
    {
        if ( ! (RequestStateManager.isSystemOrAdminUser())) 
        {
            throw new AccessControlException("Only an administrator perform this operation.");
        }
    }

	public static void checkPermission(java.security.Permission permission) {
		System.getSecurityManager().checkPermission(permission);
	}
	
	public static void checkPermission(GrantList grantList, TLSPermissionConstant permission) {
		checkPermission(new TLSPermission(grantList, permission));
	}

	public static boolean hasPermission(GrantList grantList, TLSPermissionConstant permission) {
		try {
			checkPermission(grantList, permission);
			return true;
		} catch (AccessControlException e) {
			return false;
		}
	}

	public static boolean isTLSPermissionType(java.security.Permission permission) {
		return permission != null && permission.getClass().getName().equals(TLSPermission.class.getName());
	}
	
	/**
	 * Example: with groups {"default"} and adminMayExecute true, an admin or system user passes at
	 * once, and any other user passes only if the request includes "default". When system mode is
	 * required, adminMayExecute is false, so a user outside system mode is judged only by group
	 * membership.
	 */
	private boolean checkTLSPermission() {  
       boolean isGrantedPermission = false;
       
       if( m_isSystemModeRequired && RequestStateManager.getUserSession().isInSystemMode() )
           isGrantedPermission = true;
       else if( !m_adminMayExecute || !RequestStateManager.isSystemOrAdminUser() )
        {
            for( int i = 0; i < m_groupsGrantedPermission.length; i++ )
                if( RequestStateManager.includes(m_groupsGrantedPermission[i]) )
                    return true;
        }
        else
            isGrantedPermission = true;
        

        return isGrantedPermission;
    }
			
	private void ensureValidGroups() {
		if( m_groupsGrantedPermission == null )
			m_groupsGrantedPermission = new String[0];
	}
}
