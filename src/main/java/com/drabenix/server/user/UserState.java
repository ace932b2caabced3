package com.drabenix.server.user;

import com.drabenix.error.TLException;
import com.drabenix.error.server.UserException;
import com.drabenix.error.server.WriteableUserException;
import com.drabenix.server.dataobjects.GroupMembership;
import com.drabenix.server.dataobjects.Password;
import com.drabenix.server.dataobjects.PersonalInformation;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.InputSequence;

/**
 * This interface defines methods associated with a returning the state
 * of a user.
 *
 */
public interface UserState
{
    /**
     * Returns the login name
     *
     * @return  The login name
     *
     * @throws  UserException
     */
    public String getLoginName()
        throws UserException;
    /**
     * Assigns the login name
     *
     * @param   loginName   Login name
     *
     * @throws  UserException
     */
    public void setLoginName(String loginName)
        throws UserException;
    /**
     * Returns the security group names
     *
     * @return  GroupMembership data
     */
    public GroupMembership getSecurityGroups();
    /**
     * Assigns the security group names
     *
     * @param   securityGroups  Security groups info
     * @throws  UserException
     **/
    public void setSecurityGroups(GroupMembership securityGroups)
        throws UserException;
    /**
     * Add user to this group
     *
     * @param   groupName   Group name
     *
     * @throws  UserException
     */
    public void addSecurityGroup(String groupName)
        throws UserException;
    /**
     * Remove user from this group
     *
     * @param   groupName   Group name
     *
     * @throws  UserException
     */
    public void removeSecurityGroup(String groupName)
        throws UserException;
    /**
     * Indicates if user is member of group
     *
     * @param   groupName   Group name
     * @return  True if user is member of group
     *
     */
    public boolean isMemberOfSecurityGroup(String groupName);
    /**
     * Returns the user's time zone
     *
     * @return  Time zone
     *
     * @throws  UserException
     */
    public String getTimezone()
        throws UserException;
    /**
     * Assigns the user's time zone
     *
     * @param   timezone    Time zone
     *
     * @throws  UserException
     */
    public void setTimezone(String timezone)
        throws UserException;
    /**
     * Returns the user's locale
     *
     * @return  Locale
     *
     * @throws  UserException
     */
    public String getLocale()
        throws UserException;
    /**
     * Assigns the user's locale
     *
     * @param   locale  Locale
     *
     * @throws  UserException
     */
    public void setLocale(String locale)
        throws UserException;
    /**
     * Returns personal information
     *
     * @return  Personal information instance
     *
     * @throws  UserException
     */
    public PersonalInformation getPersonalInformation()
        throws UserException;
    /**
     * Assigns personal information
     *
     * @param   personalInformation Personal information instance
     *
     * @throws  UserException
     */
    public void setPersonalInformation(PersonalInformation personalInformation)
        throws UserException;
    /**
     * Indicates if user is locked out
     *
     * @return  True if user is locked out
     *
     * @throws  UserException
     */
    public boolean isLockedOut()
        throws UserException;
    /**
     * Locks out user
     *
     * @throws  UserException
     */
    public void lockOut()
        throws UserException;
    /**
     * Unlocks user
     *
     * @throws  UserException
     */
    public void unlockOut()
        throws UserException;
    /**
     * Assigns password
     *
     * @param   password        Password to save
     *
     * @throws  UserException
     */
    public void setPassword(Password password)
        throws UserException;
    /**
     * Returns password
     *
     * @return  Password
     */
    public String getPassword();
    /**
     * Indicates if this user has been assigned a default database
     *
     * @return  True if default database exists
     */
    public boolean hasDefaultDatabase();
    /**
     * Returns the default database Id
     *
     * @return Internal entry Id
     *
     * @throws  UserException
     */
    public InternalEntryId getDefaultDatabase()
        throws UserException;
    /**
     * Assigns the default database
     *
     * @param   defaultDatabase Database to set as default
     *
     * @throws  UserException
     */
    public void setDefaultDatabase(InternalEntryId defaultDatabase)
        throws UserException;
    /**
     * Performs authentication for this user
     *
     * @param   clientPassword  Password supplied by the client
     *
     * @throws  UserException
     */
    public void authenticate(String clientPassword)
        throws UserException;
    /**
     * Deletes this user
     *
     * @param   queryRuntime    Runtime environment
     *
     * @throws  UserException
     */
    public void deleteUser(QueryRuntime queryRuntime)
        throws UserException;
    /**
     * Writes user to repository
     *
     * @throws  WriteableUserException
     */
    public void writeUser()
        throws WriteableUserException;
    /**
     * Returns internal ID assigned to this user
     *
     * @return  internal ID
     */
    public int getInternalId();
    /**
     * Assigns internal ID to this user
     *
     * @param   internalId  Internal Id
     */
    public void setInternalId(int internalId);
    /**
     * Returns internal Entry ID assigned to this user
     *
     * @return  internal entry ID
     */
    public InternalEntryId getInternalEntryId();
    /**
     * Returns the user as an <code>InputSequence</code>.
     *
     * @param   queryRuntime    Runtime environment
     *
     * @return  Input sequence for reading the user
     * @throws  TLException
     */
    public InputSequence getInputSequenceForRead(QueryRuntime queryRuntime)
        throws TLException;
    /**
     * Store this user on the given output sequence
     *
     * @param   queryRuntime    Runtime environment
     * @param   queue           Queue to populate
     * @throws  UserException
     */
    public void storeAll(QueryRuntime queryRuntime,
                         OutputSequence queue)
        throws UserException;
    /**
     * Indicates if this user has been written
     *
     * @return  True if the user has been written
     */
    public boolean hasBeenWritten();

    /**
     * Marks whether this user is treated as new. Like setInternalId, this mutator declares no
     * checked exception, so an implementation cannot report a failure through UserException here
     * and has to record the flag directly.
     */
    public void setIsNewUser(boolean isNewUser);
}
