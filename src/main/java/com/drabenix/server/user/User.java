/*
 * Presents one server user and forwards nearly every getter, setter and action to a replaceable
 * UserState: the shared anonymous state, a normal state, or an admin state, chosen from the
 * descriptor's groups. Users are built either as anonymous or new, or by loading a stored
 * descriptor by login name or id in system mode. Writes, reads and deletes first check the current
 * session's permissions through RequestStateManager. Saved users are added to the user cache, and
 * deleted ones are removed from it. Internal ids for new users come from a lock-guarded static
 * counter, seeded once from the stored maximum.
 */
package com.drabenix.server.user;

import com.drabenix.error.TLException;
import com.drabenix.error.server.CacheCreateErrorException;
import com.drabenix.error.server.DeleteSelfException;
import com.drabenix.error.server.IdLookupException;
import com.drabenix.error.server.InvalidLoginOrPasswordException;
import com.drabenix.error.server.NameCreationException;
import com.drabenix.error.server.UserAccessDeniedException;
import com.drabenix.error.server.UserDescriptorReadException;
import com.drabenix.error.server.UserException;
import com.drabenix.error.server.WriteUserFailedException;
import com.drabenix.error.server.WriteUserFailedPermissionDeniedException;
import com.drabenix.error.server.WriteableUserException;
import com.drabenix.server.caches.CacheManager;
import com.drabenix.server.caches.CacheType;
import com.drabenix.server.collections.Collection;
import com.drabenix.server.collections.CollectionInstanceFactory;
import com.drabenix.server.common.RequestStateManager;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.dataobjects.GroupMembership;
import com.drabenix.server.dataobjects.Password;
import com.drabenix.server.dataobjects.PersonalInformation;
import com.drabenix.server.dataobjects.UserDescriptor;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.lock.UserLongtermLockHandler;
import com.drabenix.server.module.metadataexport.Exportable;
import com.drabenix.server.names.CollectionId;
import com.drabenix.server.names.Id;
import com.drabenix.server.names.UserNameInstanceFactory;
import com.drabenix.server.query.resultsets.IntResultSet;
import com.drabenix.server.query.resultsets.InternalEntryIdResultSet;
import com.drabenix.server.query.resultsets.ResultSet;
import com.drabenix.server.query.storedprocedures.DetermineCurrentMaximumUserInternalIdProcedure;
import com.drabenix.server.query.storedprocedures.DetermineUserEntryIdProcedure;
import com.drabenix.server.security.TLSPermission;
import com.drabenix.server.security.TLSPermissionConstant;
import com.drabenix.server.xquery.ServerRuntime;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.InputSequence;

import java.security.AccessControlException;
import java.util.List;

/**
 * This class is the API to the TEO server's users.
 * <p/>
 * User objects delegate to a user state object for the different ways TEO handles a user.
 */
public class User implements Exportable {

    /**
     * Shared anonymous user created at class load; its state is the AnonymousUserState singleton.
     */
    public static final User DEFAULT_USER = new User(true);
    /**
     * Lock object that serialises access to nextInternalId across all threads.
     */
    private static final Object STATIC_SYNCH = new Object();
    /**
     * Mask applied to each generated internal id, keeping only its low 24 bits.
     */
    private static final int TL_USED_BITS = 0xFFFFFF;

    public static String ANONYMOUS_USER = "anonymous";

    public static final int ANONYMOUS_INTERNAL_ID = 0;
    /**
     * Holds -1, the same value as NO_USER_INTERNALID_SPECIFIED, until the first getNextInternalId
     * call seeds it from the database.
     */
    private static int nextInternalId = -1;

    /**
     * Replaced through changeUserState when a normal user becomes an admin, so every forwarding
     * method must read the field on each call rather than keep a copy.
     */
    private UserState m_internalState;
    /**
     * True for anonymous users, after a successful save, and after any attempt to load a
     * descriptor.
     */
    private boolean m_hasBeenWritten;
    private InternalEntryId m_userDocumentEntryId;
    public final static int NO_USER_INTERNALID_SPECIFIED = -1;

    /**
     * Creates a user and allows the calling class to specify
     * whether this is an anonymous user or not.
     *
     * @param isAnonymous
     */
    public User(boolean isAnonymous) {
        this(isAnonymous, null);
    }

    /**
     * <p/>
     * Version for when the user object will be used to represent a user that
     * is currently in the TEO system or is being loaded from the system.
     *
     * @param isAnonymous
     * @param entryId
     */
    public User(boolean isAnonymous, InternalEntryId entryId) {

        // An anonymous user counts as already written, since there is nothing to store for it.
        m_hasBeenWritten = isAnonymous;
        m_userDocumentEntryId = entryId;
        determineUserState(isAnonymous);
    }

    protected User(String loginName) throws UserException {

        try {
            // Resolves the login name to its associated id first; an unknown name surfaces as
            // NameCreationException and is reported as invalid credentials rather than as a read
            // error.
            Id userId = UserNameInstanceFactory.getInstance().getName(loginName).getAssociatedId();
            determineUserState(loadUserDescriptor(userId), userId);

        } catch (IdLookupException e) {
            UserDescriptorReadException readException = new UserDescriptorReadException(e);
            readException.setArguments("User-Id looked up failed on given login name = " + loginName);

            throw readException;

        } catch (NameCreationException e) {
            throw new InvalidLoginOrPasswordException(e);
        }
    }

    protected User(Id id) throws UserException {
        determineUserState(loadUserDescriptor(id), id);
    }

    protected InternalEntryId getDocumentIdEntryId() {
        return m_userDocumentEntryId;
    }

    public String getLoginName() throws UserException {

        return m_internalState.getLoginName();
    }

    public void setLoginName(String loginName) throws UserException {

        m_internalState.setLoginName(loginName);
    }

    public GroupMembership getSecurityGroups() throws UserException {

        return m_internalState.getSecurityGroups();
    }

    public void setSecurityGroups(GroupMembership parserSecurityGroups) throws UserException {

        m_internalState.setSecurityGroups(parserSecurityGroups);
    }

    public void addSecurityGroup(String groupName) throws UserException {

        m_internalState.addSecurityGroup(groupName);
    }

    public void removeSecurityGroup(String groupName) throws UserException {

        m_internalState.removeSecurityGroup(groupName);
    }

    public boolean isMemberOfSecurityGroup(String groupName) {

        return m_internalState.isMemberOfSecurityGroup(groupName);
    }

    public String getTimezone() throws UserException {

        return m_internalState.getTimezone();
    }

    public void setTimezone(String timezone) throws UserException {

        m_internalState.setTimezone(timezone);
    }

    public String getLocale() throws UserException {

        return m_internalState.getLocale();
    }

    public void setLocale(String locale) throws UserException {

        m_internalState.setLocale(locale);
    }

    public String getUserName() throws UserException {

        return m_internalState.getPersonalInformation().getName();
    }


    public void setUserName(String userName) throws UserException {
        // Create the personal information block if the user has none yet

        PersonalInformation personalInfo = m_internalState.getPersonalInformation();

        // Creates and attaches an empty personal-information block on first use, so setting a name
        // works for users that were stored without one.
        if (personalInfo == null) {
            personalInfo = new PersonalInformation();
            m_internalState.setPersonalInformation(personalInfo);
        }

        personalInfo.setName(userName);
    }

    public boolean isLockedOut() throws UserException {

        return m_internalState.isLockedOut();
    }

    public void lockOut() throws UserException {

        m_internalState.lockOut();
    }

    public void unlockOut() throws UserException {

        m_internalState.unlockOut();
    }

    public void setPassword(Password n_password) throws UserException {

        m_internalState.setPassword(n_password);
    }

    public String getPassword() {

        return m_internalState.getPassword();
    }

    public boolean hasDefaultDatabase() {

        return m_internalState.hasDefaultDatabase();
    }

    public InternalEntryId getDefaultDatabase() throws UserException {

        return m_internalState.getDefaultDatabase();
    }

    public void setDefaultDatabase(InternalEntryId n_default_database) throws UserException {

        m_internalState.setDefaultDatabase(n_default_database);
    }

    public int getInternalId() {

        return m_internalState.getInternalId();
    }

    public void setInternalId(int n_id) {

        m_internalState.setInternalId(n_id);
    }

    public InternalEntryId getInternalEntryId() {

        return m_internalState.getInternalEntryId();
    }

    public void authenticate(String password) throws UserException {

        m_internalState.authenticate(password);
    }

    /**
     * The order matters: the self-delete check runs before anything is removed, and the cache
     * entry is removed only after the state has deleted the stored user and its locks are gone.
     */
    public void delete(QueryRuntime queryRuntime) throws TLException {

        verifyUserNotDeletingSelf();

        m_internalState.deleteUser(queryRuntime);

        removeLongTermLocksIfAnyOwnedByThisUser();
        CacheManager.remove(m_internalState.getInternalEntryId().getDocumentId(), CacheType.USER_CACHETYPE);
    }

    protected void removeLongTermLocksIfAnyOwnedByThisUser() throws TLException {
        // Long-term locks are removed unless the system property "fsdb" is set to true.
        if (Boolean.getBoolean("fsdb") == false)
            new UserLongtermLockHandler(this).removeLongtermLock();
    }


    /**
     * Compares login names, so the check refuses deletion whenever the session's user and this
     * user share a login, even across different User objects.
     */
    protected void verifyUserNotDeletingSelf() throws UserException {
        if (RequestStateManager.getUserSession().getUser().getLoginName().equals(this.getLoginName())) {
            throw new DeleteSelfException();
        }
    }

    /**
     * A failed permission check is logged and rethrown as a permission-denied write failure; the
     * state's write runs only after the check passes. The user is then cached, and it is marked
     * written only if both the write and the cache add succeed.
     */
    public void save() throws WriteableUserException {
        try {
            verifyUserAllowedToChangeInformation();
        } catch (UserException e) {
            logExceptionAsError(e);
            throw new WriteUserFailedPermissionDeniedException(e);
        }

        m_internalState.writeUser();

        try {
            CacheManager.add(this, m_internalState.getInternalEntryId().getDocumentId(), CacheType.USER_CACHETYPE, false);
        } catch (CacheCreateErrorException e) {
            throw new WriteUserFailedException(e);
        }

        m_hasBeenWritten = true;
    }

    public boolean hasBeenWritten() {
        return m_hasBeenWritten;
    }

    private void verifyUserAllowedToChangeInformation() throws UserException {

        // Changing a user is allowed in system mode, for any admin, or for the user themselves.
        if (!(isInSystemMode() || isAdminUser() || isCurrentUser())) {

            throw new SecurityException("This user is not authorized to change this information.");
        }
    }

    private static boolean isInSystemMode() {
        return RequestStateManager.getUserSession().isInSystemMode();
    }

    private boolean isCurrentUser() throws UserException {
        return RequestStateManager.getUserSession().getUser().getLoginName().equals(m_internalState.getLoginName());
    }

    public void setIsNewUser(boolean newUser) {
        m_internalState.setIsNewUser(newUser);
    }

    private static boolean isAdminUser() {
        return RequestStateManager.getUserSession().getUser().isMemberOfSecurityGroup("admin");
    }

    public InputSequence getInputSequenceForRead(QueryRuntime queryRuntime) throws TLException {

        checkReadPermission();

        return m_internalState.getInputSequenceForRead(queryRuntime);
    }

    public void storeAll(QueryRuntime queryRuntime, OutputSequence outputSequence) throws UserException {

        checkReadPermission();
        m_internalState.storeAll(queryRuntime, outputSequence);
    }

    /**
     * Reads the descriptor in system mode so that the session's own rights do not block loading
     * user data, and returns to user mode in the finally block even when unmarshalling fails. The
     * written flag is set in that same block, so it ends up true whether or not the load
     * succeeded.
     */
    protected UserDescriptor loadUserDescriptor(Id userId) throws UserException {

        try {

            RequestStateManager.getUserSession().enterSystemMode();
            return (new InternalEntryId(userId)).unmarshall(UserDescriptor.class);

        } catch (Exception e) {
            UserDescriptorReadException readException = new UserDescriptorReadException(e);
            readException.setArguments(userId.getId());

            throw readException;

        } finally {
            RequestStateManager.getUserSession().returnToUserMode();
            m_hasBeenWritten = true;
        }
    }

    /**
     * Runs the lookup procedure and returns the first matching entry id. No match and any
     * TLException from the procedure are both reported as InvalidLoginOrPasswordException, so
     * callers cannot tell an unknown login from a lookup failure.
     */
    public static InternalEntryId getEntryIdForLoginName(QueryRuntime queryRuntime, String loginName) throws UserException {

        try {
            DetermineUserEntryIdProcedure procedure = new DetermineUserEntryIdProcedure(loginName);
            InternalEntryIdResultSet resultSet = new InternalEntryIdResultSet(queryRuntime);
            procedure.execute(queryRuntime, resultSet);

            List resultList = resultSet.getResults();

            if (resultList.isEmpty()) {
                throw new InvalidLoginOrPasswordException();
            }

            return (InternalEntryId) resultList.get(0);

        } catch (TLException e) {
            throw new InvalidLoginOrPasswordException();
        }
    }

    /**
     * Only the exact, case-sensitive group name "admin" counts; a descriptor with no group
     * membership is treated as non-admin.
     */
    protected static boolean isAdminUser(UserDescriptor userData) {

        GroupMembership userGroups = userData.getGroupMembership();
        if (userGroups == null) {

            return false;
        }

        String[] groups = userGroups.getGroup();

        for (int i = 0; i < groups.length; i++) {
            String groupName = groups[i];

            if (groupName.equals("admin")) {

                return true;
            }
        }

        return false;
    }

    private static void logExceptionAsError(Exception e) {

        TraceLogMessage.error(e);
    }

    protected void changeUserState(UserState newState) {
        m_internalState = newState;
    }

    public void generateXQueryCommands(OutputSequence outputSequence, int collectionOffsetId, int resourceOffsetId, boolean convertToExternalId) throws TLException {
    }

    /**
     * Seeds the counter once from the stored maximum id plus one, and then hands out consecutive
     * values under the lock. For example, a stored maximum of 41 gives 42 on the first call and 43
     * on the next. The mask wraps values at 2^24, so 16777216 would be returned as 0.
     */
    protected static int getNextInternalId() throws TLException {

        synchronized (STATIC_SYNCH) {

            if (nextInternalId == NO_USER_INTERNALID_SPECIFIED) {

                DetermineCurrentMaximumUserInternalIdProcedure externalProcedure = new DetermineCurrentMaximumUserInternalIdProcedure();
                ResultSet integerResultSet = new IntResultSet();

                externalProcedure.execute(ServerRuntime.getInstance(), integerResultSet);

                nextInternalId = ((Integer) integerResultSet.getResults().get(0)).intValue() + 1;
            }

            return nextInternalId++ & TL_USED_BITS;
        }
    }

    /**
     * Fetches the user collection in system mode, then returns to user mode before checking
     * whether the current session holds document-read permission on that collection. A failure to
     * fetch the collection raises SecurityException, and a denied check raises
     * UserAccessDeniedException.
     */
    private static void checkReadPermission() throws UserException {

        //get the collection of users
        Collection userTableCollection = null;

        try {
            RequestStateManager.getUserSession().enterSystemMode();

            userTableCollection = CollectionInstanceFactory.getCollection(CollectionId.USER_COLLECTION);
        } catch (Exception e) {

            SecurityException se = new SecurityException("Error occurred while gettting the GrantList permission from user collection.");
            se.initCause(e);

            throw se;

        } finally {
            RequestStateManager.getUserSession().returnToUserMode();
        }

        //Check whether the user is granted with 'READ' permission for users or not
        try {

            TLSPermission.checkPermission(new TLSPermission(userTableCollection.getPermissions(), TLSPermissionConstant.DOCUMENT_READ_PERMISSION));

        } catch (AccessControlException e) {

            throw new UserAccessDeniedException(e);
        }
    }

    /**
     * Picks the admin or normal state from the loaded descriptor's groups, giving it an entry id
     * built from the user's id.
     */
    private void determineUserState(UserDescriptor userData, Id userId) {
        InternalEntryId entryId = new InternalEntryId(userId);
        if (User.isAdminUser(userData)) {
            m_internalState = new AdminUserState(this, userData, entryId);

        } else {
            m_internalState = new NormalUserState(this, userData, entryId);
        }
    }

    /**
     * A non-anonymous user created this way gets a normal state bound to the entry id given to the
     * constructor, which may be null for a user not yet stored.
     */
    private void determineUserState(boolean isAnonymousUser) {
        if (isAnonymousUser) {
            m_internalState = AnonymousUserState.getInstance();
        } else {
            m_internalState = new NormalUserState(this, m_userDocumentEntryId);
        }
    }

    /**
     * Falls back to "System-User" when there is no state or the login name cannot be read, then
     * appends Object's identity string.
     */
    public String toString() {
        Object stringObj = null;
        try {
            if (m_internalState != null) {
                stringObj = this.getLoginName();
            } else {
                stringObj = "System-User";
            }
        } catch (Exception e) {
            stringObj = "System-User";
        }
        stringObj += " " + super.toString();
        return (String) stringObj;
    }

    /**
     * A user whose state reports it as written is reloaded by login name into a fresh User; an
     * unwritten user is returned as the same instance.
     */
    public Object clone() {
        Object user = null;
        try {
            if (m_internalState.hasBeenWritten()) {
                user = new User(this.getLoginName());
            } else {
                user = this;
            }
        } catch (Exception e) {
            assert false : e.getMessage();
        }
        return user;
    }
}
