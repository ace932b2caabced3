/*
 * Handles an ordinary, non-admin user whose data lives in a stored descriptor. Group changes are
 * passed to the shared base behaviour first, and afterwards the state checks whether the user is
 * now in the "admin" group. If so, it swaps the owning User over to an AdminUserState built from
 * the same descriptor and entry id, upgrades that user's active sessions, and then lets go of its
 * reference to the User.
 */
package com.drabenix.server.user;

import com.drabenix.error.server.UserException;
import com.drabenix.server.dataobjects.GroupMembership;
import com.drabenix.server.dataobjects.UserDescriptor;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.session.ActiveUserSessionList;

public class NormalUserState extends AbstractUserState {

    protected NormalUserState(User user) {
        super(user);
    }

    protected NormalUserState(User referencingUser, InternalEntryId entryId) {
        super(referencingUser, entryId);
    }

    protected NormalUserState(User referencingUser, UserDescriptor userData, InternalEntryId entryId) {
        super(referencingUser, userData, entryId);
    }

    public void setSecurityGroups(GroupMembership parserSecurityGroups) throws UserException {
        // The base class applies the new groups first, so the admin check below sees the updated
        // membership.
        super.setSecurityGroups(parserSecurityGroups);
        switchUserToAdminIfAppropriate();
    }

    public void addSecurityGroup(String groupName) throws UserException {
        super.addSecurityGroup(groupName);
        switchUserToAdminIfAppropriate();
    }

    private void switchUserToAdminIfAppropriate() {
        if (isMemberOfSecurityGroup("admin")) {
            // The new admin state reuses this state's descriptor and entry id, so no data is
            // copied or reloaded, and the User delegates to the new state from this call on.
            m_referencingUser.changeUserState(new AdminUserState(m_referencingUser, m_userData, m_userEntryId));
            // Sessions are upgraded after the state swap, so they find the User already in its
            // admin state.
            ActiveUserSessionList.getUserListInstance().upgradeSessionsToAdminBelongingToUser(m_referencingUser);
            m_referencingUser = null; // this will allow the older version of the NormalUser object
        } // to get garbage collected
    }
}
