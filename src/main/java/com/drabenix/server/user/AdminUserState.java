/*
 * Adds admin rules to the base user state. Removing the admin group, replacing the group list
 * without it, deleting the user or locking it out are each allowed only if another enabled admin
 * user remains; a stored-procedure count of enabled "admin" members decides this. When the user
 * leaves the admin group, its User is switched to a NormalUserState and its admin sessions are
 * downgraded. Failed authentication and lock-out both give the same invalid-login error.
 */
package com.drabenix.server.user;

import com.drabenix.error.TLException;
import com.drabenix.error.server.InvalidLoginOrPasswordException;
import com.drabenix.error.server.LastAdminUserDeleteException;
import com.drabenix.error.server.UserException;
import com.drabenix.error.server.UserLookupException;
import com.drabenix.server.dataobjects.GroupMembership;
import com.drabenix.server.dataobjects.Password;
import com.drabenix.server.dataobjects.UserDescriptor;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.query.resultsets.DocumentIdStringResultSet;
import com.drabenix.server.query.storedprocedures.DetermineEnabledMembersOfGroupProcedure;
import com.drabenix.server.security.EncryptionHelper;
import com.drabenix.server.session.ActiveAdminSessionList;
import com.drabenix.server.xquery.ServerRuntime;
import com.drabenix.xquery.QueryRuntime;

public class AdminUserState extends AbstractUserState
{
    /**
     * This is static, so deletes and lock-outs of all admin users are serialized. Only deleteUser
     * and lockOut take it here.
     */
    private static final Object m_lock = new Object();
    
    public AdminUserState(User referencingUser, UserDescriptor userData, InternalEntryId entryId)
    {
        super( referencingUser, userData, entryId );
    }
    
    public AdminUserState(User referencingUser)
	{
		super(referencingUser);
	}
 
    public boolean isLockedOut()
    {
    	return m_userData.getLockedByAdministrator();
    }
    
    public void authenticate(String password) throws UserException
	{
        assert password != null    : "AdminUserState::authenticate(): password is null.";
        // Both the encrypted input and the stored value are trimmed before they are compared.
        String enteredPassword = EncryptionHelper.encrypt(password).trim();
        Password passwordObject = m_userData.getPassword();
        assert passwordObject != null : "AdminUserState::authenticate(): passwordObject is null.";
        String userPassword = passwordObject.getContent().trim();
  
        // A locked user gets InvalidLoginOrPasswordException, the same as for a wrong password,
        // rather than the base class's UserLockedOutException.
        if (!m_userData.getLockedByAdministrator() && enteredPassword.equals( userPassword ))
            return;
        else
            throw new InvalidLoginOrPasswordException();
	}
    
	public void setSecurityGroups( GroupMembership securityGroups ) throws UserException
	{
        // The last-admin check runs only when the new membership lacks "admin", and it runs before
        // super applies it. A failed check leaves the groups unchanged.
        if (!containsSecurityGroup(securityGroups, "admin"))
            verifyNotLastEnabledAdminUser();
        
        super.setSecurityGroups(securityGroups);
        
        //See if this needs to be downgraded
        switchUserToNormalIfAppropriate();
	}

    /**
     * Demote the user to an NormalUserState if 
     * the currently logged in user is not a member of the AdminGroup
     * at all.
     */
	private void switchUserToNormalIfAppropriate()
    {
        if(!isMemberOfSecurityGroup("admin"))
        {
            // The User gets a NormalUserState that shares this descriptor and entry id. That
            // user's admin sessions are then downgraded, and this state drops its reference to the
            // user.
            m_referencingUser.changeUserState(new NormalUserState(m_referencingUser, m_userData, m_userEntryId));
            ActiveAdminSessionList.getAdminListInstance().downgradeSessionsToNormalBelongingToUser(m_referencingUser);
            m_referencingUser = null;
        }
    }

    public void removeSecurityGroup(String groupToBeRemoved) throws UserException
    {
        // Only removing "admin" needs the last-admin check. Any other group goes straight to the
        // base removal.
        if (isGroupBeingRemovedTheAdminGroup(groupToBeRemoved))
            verifyNotLastEnabledAdminUser();
        super.removeSecurityGroup(groupToBeRemoved);
        
        //See if this needs to be downgraded
        switchUserToNormalIfAppropriate();
    }
    
    private static boolean isGroupBeingRemovedTheAdminGroup(String groupToBeRemoved)
	{
		return groupToBeRemoved.equals("admin");
	}


	public void deleteUser(QueryRuntime location) throws UserException
	{
	    // The check and the delete run under the shared static lock, so two concurrent admin
	    // deletes cannot both pass the check.
	    synchronized (m_lock)
        {
	        verifyNotLastEnabledAdminUser();
	    	super.deleteUser(location);
        }
	}
	
	public void lockOut() throws UserException
    {
        synchronized (m_lock)
        {
            // Only users already written are checked. A new, unsaved user can be locked out
            // without running the query.
            if (!m_isNewUnsavedUser)
            {
                verifyNotLastEnabledAdminUser();
            }
            super.lockOut();
        }
    }

    public void unlockOut()
    {
        super.unlockOut();
    }
	
    private void verifyNotLastEnabledAdminUser() throws UserException
	{
        try
        {
            // Counts the enabled members of the "admin" group. If no other enabled admin exists,
            // it throws LastAdminUserDeleteException with this login name. A UserException passes
            // through; any other TLException becomes UserLookupException.
            DetermineEnabledMembersOfGroupProcedure query = new DetermineEnabledMembersOfGroupProcedure("admin");
            DocumentIdStringResultSet documentIds = new DocumentIdStringResultSet();
            query.execute(ServerRuntime.getInstance(), documentIds);
            
            if (!doesOtherEnabledAdminUserExist(documentIds.getResults().size()))
            {
            	LastAdminUserDeleteException myLastAdminUserDeleteException = new LastAdminUserDeleteException();
            	myLastAdminUserDeleteException.setArguments( getLoginName() );
                throw myLastAdminUserDeleteException;
            }
        }
        catch (UserException e)
        {
            throw e;
        }
        catch (TLException e)
        {
            throw new UserLookupException(e);
        }
	}

    /**
     * Reason for wacky logic on case where membersOfAdminGroup == 1:
     * At this point the result of the query (membersOfAdminGroup) should
     * include this user which is about to get deleted.  Now if the
     * query returned 1 this person sure better be disabled.
     */
    private boolean doesOtherEnabledAdminUserExist(int membersOfAdminGroup)
    {
        // The count is assumed to include this user when it is enabled. A count of 2 or more gives
        // true. A count of 1 gives true only if this user is locked, since then the one enabled
        // admin is someone else. A count of 0 gives false.
        boolean doesOtherEnabledAdminUserExist = true;
        if (membersOfAdminGroup < 2)
        {
            doesOtherEnabledAdminUserExist = (membersOfAdminGroup == 1) && this.m_userData.getLockedByAdministrator(); 
        }
        return doesOtherEnabledAdminUserExist;
    }
}
