/*
 * Authorization checks on the current user, in pairs: one method returns a boolean and the other
 * throws AccessControlException. Each takes the allowed groups, an optional permission name and
 * whether administrators pass automatically.
 */
package com.drabenix.server.security;

import java.security.AccessControlException;

public interface TLSSecurity {
    boolean userIsAuthorized(String[] groups, boolean adminCanAccess);
    boolean userIsAuthorized(String permissionName, String[] groups, boolean adminCanAccess);
    
    void verifyUserIsAuthorized(String[] groups, boolean adminCanAccess) throws AccessControlException;
    void verifyUserIsAuthorized(String permissionName, String[] groups, boolean adminCanAccess) throws AccessControlException;

    boolean userIsAdministrator();
    void verifyUserIsAdministrator() throws AccessControlException;
}
