/*
 * A security policy that gives every code source and protection domain the same shared
 * TLSPermissionCollection, so each check is decided by that collection's implies and not by where
 * the code came from.
 */
package com.drabenix.server.security;

import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.Policy;
import java.security.ProtectionDomain;

public final class TLSPolicy extends Policy {
    private PermissionCollection m_permissions = TLSPermissionCollection.getPermissionCollection();

    public PermissionCollection getPermissions(CodeSource codeSource) {
        return m_permissions;
    }

    public PermissionCollection getPermissions(ProtectionDomain domain) {
        return m_permissions;
    }

    /**
     * The domain is not consulted.
     */
    public boolean implies(ProtectionDomain domain, java.security.Permission permission) {
        return m_permissions.implies(permission);
    }

    public void refresh() {
        // nothing to do here, as the policy is inherently static
    }
}
