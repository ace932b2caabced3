/*
 * Implements the checks by building a TLSPermission and handing it to the installed security
 * manager. The boolean forms catch AccessControlException and return false, and the forms without
 * a name pass null as the name.
 */
package com.drabenix.server.security;

import java.security.AccessControlException;

public class TLSSecurityImpl implements TLSSecurity {
    private static final String[] NO_GROUPS = {};
    
    public boolean userIsAuthorized(String[] groups, boolean adminCanAccess) {
        return userIsAuthorized(null, groups, adminCanAccess);
    }

    public boolean userIsAuthorized(String permissionName, String[] groups, boolean adminCanAccess) {
        try {
            verifyUserIsAuthorized(permissionName, groups, adminCanAccess);
            return true;
        }
        catch( AccessControlException accessControlException ) {
            return false;
        }
    }

    public void verifyUserIsAuthorized(String[] groups, boolean adminCanAccess) throws AccessControlException {
        verifyUserIsAuthorized(null, groups, adminCanAccess);
    }

    public void verifyUserIsAuthorized(String permissionName, String[] groups, boolean adminCanAccess) throws AccessControlException {
        if( groups == null ) groups = NO_GROUPS;
        // The result of System.getSecurityManager() is used directly, so a security manager must
        // be installed.
        TLSPermission tlsPermission = new TLSPermission(permissionName, groups, adminCanAccess);
        System.getSecurityManager().checkPermission(tlsPermission);
    }

    /**
     * With no groups and adminCanAccess true, the permission's check passes only for a system or
     * admin user, because the group loop has nothing to match.
     */
    public boolean userIsAdministrator() {
        return userIsAuthorized(NO_GROUPS, true);
    }

    public void verifyUserIsAdministrator() throws AccessControlException {
        verifyUserIsAuthorized(NO_GROUPS, true);
    }
}
