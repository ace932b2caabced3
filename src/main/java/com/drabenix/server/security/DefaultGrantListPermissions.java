package com.drabenix.server.security;

import com.drabenix.server.dataobjects.Grant;
import com.drabenix.server.dataobjects.GrantList;

/**
 * @name DefaultGrantListPermissions
 * @description Create and save the default grant lists settings for the
 *              databases and collections.
 */
public final class DefaultGrantListPermissions {

    /**
     * The default grant list for databases.
     */
    private static final GrantList m_databaseGrantList = new GrantList();

    /**
     * The default grant list for collections and the documents in them.
     */
    private static final GrantList m_collectionGrantList = new GrantList();

    static {

        // database permissions
        new DefaultGrantListPermissions(m_databaseGrantList,
                TLSPermissionConstant.DATABASE_READ_PERMISSION, true, false);
        new DefaultGrantListPermissions(m_databaseGrantList,
                TLSPermissionConstant.DATABASE_UPDATE_PERMISSION, false, true);
        new DefaultGrantListPermissions(m_databaseGrantList,
                TLSPermissionConstant.DATABASE_DELETE_PERMISSION, false, true);
        new DefaultGrantListPermissions(m_databaseGrantList,
                TLSPermissionConstant.COLLECTION_CREATE_PERMISSION, true, true);

        // collection permissions
        new DefaultGrantListPermissions(m_collectionGrantList,
                TLSPermissionConstant.COLLECTION_READ_PERMISSION);
        new DefaultGrantListPermissions(m_collectionGrantList,
                TLSPermissionConstant.COLLECTION_UPDATE_PERMISSION);
        new DefaultGrantListPermissions(m_collectionGrantList,
                TLSPermissionConstant.COLLECTION_DELETE_PERMISSION);

        // document permissions: these are stored in the collection's grant
        // list
        new DefaultGrantListPermissions(m_collectionGrantList,
                TLSPermissionConstant.DOCUMENT_CREATE_PERMISSION);
        new DefaultGrantListPermissions(m_collectionGrantList,
                TLSPermissionConstant.DOCUMENT_READ_PERMISSION);
        new DefaultGrantListPermissions(m_collectionGrantList,
                TLSPermissionConstant.DOCUMENT_UPDATE_PERMISSION);
        new DefaultGrantListPermissions(m_collectionGrantList,
                TLSPermissionConstant.DOCUMENT_DELETE_PERMISSION);

    }

    /**
     * Adds a grant for the given permission to the given grant list,
     * optionally for the "default" group and optionally requiring system mode.
     */
    private DefaultGrantListPermissions(final GrantList grantList,
            final TLSPermissionConstant permissionType,
            final boolean addDefaultGroup, final boolean needsSysMode) {

        final Grant defaultGrant = new Grant();
        if (addDefaultGroup) {
            defaultGrant.addGroup("default");
        }
        defaultGrant.setSystemModeRequired(needsSysMode);
        defaultGrant.setPermission(permissionType);
        grantList.addGrant(defaultGrant);

    }

    /**
     * Adds a grant for the given permission to the given grant list for the
     * "default" group, without requiring system mode.
     */
    private DefaultGrantListPermissions(final GrantList grantList,
            final TLSPermissionConstant permissionType) {
        this(grantList, permissionType, true, false);
    }

    /**
     * private method to copy a grant list
     *
     * @param grantList the grant list to copy
     */
    private static final GrantList copyGrantList(final GrantList grantList) {
        final GrantList newGrantList = new GrantList();
        for (int i = 0; i < grantList.getGrantCount(); i++) {
            newGrantList.addGrant(copyGrant(grantList.getGrant(i)));
        }
        return newGrantList;
    }

    /**
     * Private method that copies the permission and the groups of a grant.
     *
     * @param grant the grant to copy
     */
    private static final Grant copyGrant(final Grant grant) {
        final Grant newGrant = new Grant();

        // copy the permission
        newGrant.setPermission(grant.getPermission());

        // copy the groups
        final String[] origGroups = grant.getGroup();
        final String[] copiedGroups = new String[origGroups.length];
        System
                .arraycopy(origGroups, 0, copiedGroups, 0, origGroups.length);
        newGrant.setGroup(copiedGroups);

        return newGrant;
    }

    /**
     * This API hands out copies so that the code that calls it cannot modify
     * the default permissions for collections.
     */
    public static GrantList getCollectionPermissions() {
        return copyGrantList(m_collectionGrantList);
    }

    /**
     * This API hands out copies so that the code that calls it cannot modify
     * the default permissions for databases.
     */
    public static GrantList getDatabasePermissions() {
        return copyGrantList(m_databaseGrantList);
    }
}
