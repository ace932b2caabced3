package com.drabenix.server.admin;

import com.drabenix.error.TLException;
import com.drabenix.error.server.AlterDatasourceException;
import com.drabenix.error.server.CollectionException;
import com.drabenix.error.server.CollectionStorageDataMarshallerException;
import com.drabenix.error.server.DTDCompileException;
import com.drabenix.error.server.DataSourceException;
import com.drabenix.error.server.DataSourceNotExistException;
import com.drabenix.error.server.DataSourceNotFoundException;
import com.drabenix.error.server.DatabaseErrorException;
import com.drabenix.error.server.DatasourceCreationException;
import com.drabenix.error.server.DropDatasourceException;
import com.drabenix.error.server.IdLookupException;
import com.drabenix.error.server.LicenseConstraintException;
import com.drabenix.error.server.LogFileUnrecognizedException;
import com.drabenix.error.server.LoginNameRequiredOnUserCreationException;
import com.drabenix.error.server.NameCreationException;
import com.drabenix.error.server.NameLookupException;
import com.drabenix.error.server.PathAliasEmptyException;
import com.drabenix.error.server.PathAliasInvalidNameException;
import com.drabenix.error.server.PermissionChangeNotAllowedException;
import com.drabenix.error.server.PermissionIllegalOnObjectException;
import com.drabenix.error.server.PluginNotLoadedException;
import com.drabenix.error.server.SchemaContainsNoRootNodesWarning;
import com.drabenix.error.server.TLSAccessDeniedException;
import com.drabenix.error.server.UnableToModifyActiveAdminUserException;
import com.drabenix.error.server.UnrefenceAdapterGivenFromDroppingDatasourceWarning;
import com.drabenix.error.server.UnsupportedLoggingLevelException;
import com.drabenix.error.server.UserException;
import com.drabenix.error.server.XSDCompileException;
import com.drabenix.error.transaction.RequestBoundedInTransactionRequiredException;
import com.drabenix.error.transaction.TransactionNotAllowedException;
import com.drabenix.error.transaction.TransactionSystemException;
import com.drabenix.server.Server;
import com.drabenix.server.adapter.Adapter;
import com.drabenix.server.adapter.AdapterImpl;
import com.drabenix.server.adapter.AdapterInstanceFactory;
import com.drabenix.server.collections.Collection;
import com.drabenix.server.collections.CompiledValidationDocumentCache;
import com.drabenix.server.common.RequestStateManager;
import com.drabenix.server.common.SessionId;
import com.drabenix.server.configuration.ServerConfigurationObject;
import com.drabenix.server.database.Database;
import com.drabenix.server.database.DatabaseImpl;
import com.drabenix.server.database.DatabaseInstanceFactory;
import com.drabenix.server.database.concurrent.SynchronizationManager;
import com.drabenix.server.database.storage.validation.ValidationDocumentCachingHandler;
import com.drabenix.server.dataobjects.CollectionStorageData;
import com.drabenix.server.dataobjects.Grant;
import com.drabenix.server.dataobjects.GrantList;
import com.drabenix.server.dataobjects.GroupMembership;
import com.drabenix.server.dataobjects.LoggingConfig;
import com.drabenix.server.dataobjects.Password;
import com.drabenix.server.dataobjects.PathaliasDescriptor;
import com.drabenix.server.dataobjects.ValidationDocumentUri;
import com.drabenix.server.dataobjects.types.LogLevel;
import com.drabenix.server.dataobjects.types.ValidationDocumentUriTypeType;
import com.drabenix.server.datasources.RulesDataSource;
import com.drabenix.server.entryid.ExternalEntryId;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.entryid.TIGExternalURLFactory;
import com.drabenix.server.groups.Group;
import com.drabenix.server.groups.GroupInstanceFactory;
import com.drabenix.server.io.RedoLogInputStream;
import com.drabenix.server.license.LicenseManager;
import com.drabenix.server.lock.ExclusiveCollectionLock;
import com.drabenix.server.lock.ExclusiveDocumentLock;
import com.drabenix.server.lock.Lock;
import com.drabenix.server.names.AdapterId;
import com.drabenix.server.names.AdapterName;
import com.drabenix.server.names.CollectionId;
import com.drabenix.server.names.CollectionName;
import com.drabenix.server.names.DataSourceId;
import com.drabenix.server.names.DataSourceNameInstanceFactory;
import com.drabenix.server.names.DatabaseNameInstanceFactory;
import com.drabenix.server.names.DocumentId;
import com.drabenix.server.names.Id;
import com.drabenix.server.names.Name;
import com.drabenix.server.names.NameValidation;
import com.drabenix.server.names.PathAliasNameInstanceFactory;
import com.drabenix.server.pathalias.PathAlias;
import com.drabenix.server.pathalias.PathAliasInstanceFactory;
import com.drabenix.server.plugin.PluginManager;
import com.drabenix.server.query.framework.stored.StoredProcedurePermissions;
import com.drabenix.server.replication.configuration.ReplicationImpl;
import com.drabenix.server.replication.redo.RedoConstants;
import com.drabenix.server.replication.redo.RedoLogManager;
import com.drabenix.server.replication.redo.header.AdapterRedoHeader;
import com.drabenix.server.replication.redo.header.DatabaseRedoHeader;
import com.drabenix.server.replication.redo.header.DatasourceRedoHeader;
import com.drabenix.server.replication.redo.header.GroupRedoHeader;
import com.drabenix.server.replication.redo.header.PathaliasRedoHeader;
import com.drabenix.server.replication.redo.header.PermissionRedoHeader;
import com.drabenix.server.replication.redo.header.UserRedoHeader;
import com.drabenix.server.security.EncryptionHelper;
import com.drabenix.server.security.Permissible;
import com.drabenix.server.security.PermissibleFactory;
import com.drabenix.server.security.TLSGrantList;
import com.drabenix.server.security.TLSPermission;
import com.drabenix.server.security.TLSPermissionConstant;
import com.drabenix.server.session.ActiveAdminSessionList;
import com.drabenix.server.session.ActiveSessionList;
import com.drabenix.server.session.ActiveUserSessionList;
import com.drabenix.server.session.ListSessionsProvider;
import com.drabenix.server.session.Session;
import com.drabenix.server.transaction.TLTransactionManager;
import com.drabenix.server.transaction.TransactionRequirable;
import com.drabenix.server.transaction.config.UpdateTimeoutConfiguration;
import com.drabenix.server.user.User;
import com.drabenix.server.user.UserDefaultDatabaseInternalToExternalIdInputSequenceWrapper;
import com.drabenix.server.user.UserInstanceFactory;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.nlog.LogException;
import com.drabenix.util.nlog.LogManager;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.ValidationDocument;
import com.drabenix.validation.compiler.BaseURIParserContextWrapper;
import com.drabenix.validation.compiler.dtd.DTDCompiler;
import com.drabenix.validation.compiler.schema.SchemaCompiler;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.DelegatingOutputSequenceProvider;
import com.drabenix.xquery.framework.DefaultSystemContext;
import com.drabenix.xquery.generic.GenericQueriable;
import com.drabenix.xquery.io.EmptySequence;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.InputSequenceStream;
import com.drabenix.xquery.io.InputUtility;
import com.drabenix.xquery.io.LoadOptions;
import com.drabenix.xquery.io.QueryIOException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.security.AccessControlException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;

import org.exolab.castor.xml.Unmarshaller;

/**
 * Facade class for TLS administrative functions.
 */
public class TLSAdministrative implements TransactionRequirable {
    /** Singleton instance for TLSAdministrative */
    private static final TLSAdministrative INSTANCE = new TLSAdministrative();
    static {
        new StoredProcedurePermissions(null);
    }

    public static TLSAdministrative getInstance() {
        return INSTANCE;
    }

    /**
     * Returns a Queriable for a group.
     * @param context query runtime context
     * @param id group id
     * @return a Queriable for the specified group
     * @throws TLException a query processing exception
     */
    public static Queriable getGroupsQueriable(QueryRuntime context, String id) throws TLException {
        final Group group = GroupInstanceFactory.getGroup(id);
        final InputSequence seq = group.getInputSequenceForRead(context);

        seq.create(null, 3, 0, false);
        seq.includeMetaNode(0, 0);
        seq.start();
  
        return new GenericQueriable(AdminFunctions.GROUPS_URI, new DelegatingOutputSequenceProvider(seq));
    }

    /**
     * Returns an Queriable for the active sessions list.
     * @return a Queriable for the active session list
     */
    public static Queriable getSessionsQueriable() {
        return new GenericQueriable(AdminFunctions.SESSIONS_URI, new ListSessionsProvider());
    }


    /**
     * Returns a Queriable for a user.
     * @param context a query processing context
     * @param id user id
     * @return a Queriable for the sepecified user
     * @throws TLException a query processing exception
     */
    public static Queriable getUsersQueriable(QueryRuntime context, String id)
        throws TLException {
        final User user = UserInstanceFactory.getUser(id);
        final InputSequence seq = InputUtility.setupForRead(user.getInputSequenceForRead(context));
        final UnsyncStringBuffer uri = new UnsyncStringBuffer();
        
        uri.append(AdminFunctions.USERS_URI);
        uri.append('/');
        uri.append(id);
        
        return new GenericQueriable(uri, new DelegatingOutputSequenceProvider(seq));
    }
    /**
     * Method killSession ends by a given <i>id</i> the session it represents.
     * @param id the name of the session which has to be terminated.
     */
    public static boolean killSession(String id) throws TLException {
        Session session = ActiveSessionList.acquireSession(new SessionId(id), false); 
        
        if(session != null) {
            session.flagForTermination();
            
            session.release();
        }
        else {
        	return false;
        }
        
        return true;
    }

    /**
     * Helper method which checks that the current user is allowed to
     * perform the given operation on this collection.
     * @param comp a component, i.e. collection to be checked
     * @param permission the permission constant which has to be checked
     * @throws AccessControlException if the current user does not have
     *    'readcollectionnodes','updatecollectionnodes', ..., permission, or
     *    does not have administrative privileges.
     */
     static void checkCollectionPermission(Collection comp, TLSPermissionConstant permission) {
         TLSPermission.checkPermission(new TLSPermission(
             comp.getPermissions(), permission));
     }
    /**
     * Method killAllSessions flags all sessions of the user session list
     * for termination.
     */
    public static boolean killAllSessions() throws TLException {
        ActiveUserSessionList.getUserListInstance().flagAllContainedSessionsForTermination();
        
        return true;
    }
    /**
     * Method listUser lists the user which matches the <i>id</i>
     * sent as argument. If the user can not be loaded, the error is reported
     * to the context and an empty sequence is returned.
     * @param id the login name of the user whose information will be returned.
     * @return a sequence with the information of the user which matches
     *    the <i>id</i> sent as argument.
     */
    public static InputSequence listUser(QueryRuntime context, String id) throws TLException {
        InputSequence result = EmptySequence.getInstance();
        
        try {
            result = new UserDefaultDatabaseInternalToExternalIdInputSequenceWrapper(
                getUsersQueriable(context, id).loadDocument(context, LoadOptions.DEFAULT));
        } catch(TLException exc) {
            context.error(exc);
        }
        
        return result;
    }
    /**
     * Create a new user with an unspecified internal ID.
     * See {@link #createUser(QueryRuntime, String, String, String, boolean, String, boolean, String, String[], InternalEntryId, int)}
     * for details.
     * @param context a query processing context
     * @param loginName login name
     * @param userName real name
     * @param password password
     * @param encryptPassword flag indicating whether the given password has
     *  to be encrypted
     * @param defaultDatabase default database
     * @param locked lockout flag
     * @param locale locale
     * @param securityGroups zero or more group names
     * 
     * @return the complete user document
     */
	public InputSequence createUser(
            final QueryRuntime context,
            String loginName,
            String userName,
            String password,
            final boolean encryptPassword,
            final String defaultDatabase,
            boolean locked,
            final String locale,
            String[] securityGroups) throws TLException {
        return createUser(
            context,
            loginName,
            userName,
            password,
            encryptPassword,
            defaultDatabase,
            locked,
            locale,
            securityGroups,
            null,
            -1);
    }
    
    /**
     * Method createUser creates a new user for the Tamino X-Node.
     * @param loginName the login for the new user.
     * @param userName the full/real name for the new user.
     * @param password the password for the new user.
     * @param encryptPassword flag indicating whether the given password has
     *  to be encrypted
     * @param defaultDatabase the name of the default database for the new
     * user.
     * @param locked specifies whether the user is to be locked after creation.
     * @param securityGroups the names of security groups of which the new user is
     * a member.
     * @param userEntryId the internal entry ID of the new user. If a null value is
     *  given a new internal id will be created automatically by the system
     * @param userId the internal user ID of the new user. If <nop>-1</nop>
     *  is given the system will assign a new unique ID automatically
     * @return an empty sequence if <i>userEntryId</i> is given, otherwise returns
     *  the complete user document
     */
	public InputSequence createUser(
            final QueryRuntime context,
            String loginName,
            String userName,
            String password,
            final boolean encryptPassword,
            final String defaultDatabase,
            boolean locked,
            final String locale,
            String[] securityGroups,
            InternalEntryId userEntryId,
            int userId)
        throws TLException {
        if(encryptPassword) {
            password = EncryptionHelper.encrypt(password);
        }
        
        NameValidation.getInstance().validate("user", loginName);
        if (null != userName && userName.length() > 0) {
            NameValidation.getInstance().validateUserNameContent("user", userName);
        }
        
        assertRequestBoundedInTransactionRequired();
        ReplicationImpl.assertIfSystemIsInReadOnlyState();
        
        InputSequence seq = EmptySequence.getInstance();
        
        try {
    
            // create a transaction for result generation
            beginInternalTransaction();
        
            TLSPermission.checkAdminPermission();
            
            TLSAdministrative.acquireCollectionNameLock(CollectionName.USER_COLLECTION.getName());
            TLSAdministrative.acquireUserNameLock(loginName); 
            
            // create the user
            User user = new User(false, userEntryId);
            user.setLoginName(loginName);
            user.setLocale(locale);
            user.setInternalId(userId);
            Password pw = new Password();
            pw.setContent(password);
            user.setPassword(pw);
            if(defaultDatabase != null) {
                ExternalEntryId entry = new ExternalEntryId(TIGExternalURLFactory.create(defaultDatabase));
                user.setDefaultDatabase(new InternalEntryId(entry));
            }
            user.setUserName(userName);
            final GroupMembership groupMembership = new GroupMembership();
            for(int i = 0; i < securityGroups.length; i++) {
                groupMembership.addGroup(securityGroups[i]);
            }
            user.setSecurityGroups(groupMembership);
            if(locked)user.lockOut();
            user.setIsNewUser(true);
            user.save();
            
            if(Server.isPublisher()) {
                UserRedoHeader redoHeader =
                    new UserRedoHeader(RedoConstants.USER_LEVEL, RedoConstants.CREATE);
                redoHeader.setUserId(loginName);
                redoHeader.setName(userName);
                redoHeader.setPassword(password);
                redoHeader.setDefaultDatabase(defaultDatabase);
                redoHeader.setIsLocked(locked);
                redoHeader.setLocale(locale);
                redoHeader.setGroups(securityGroups);
                redoHeader.setInternalUserId(user.getInternalId());
                redoHeader.setInternalEntryId(user.getInternalEntryId().toString());
                RedoLogManager.getTransactionalRedoLogEntry().addEntryHeader(redoHeader);
                RedoLogManager.getTransactionalRedoLogEntry().setComplete();
            }
        
            // commit the transaction
            commitInternalTransaction();
            
            if(userEntryId == null) {
                seq = new UserDefaultDatabaseInternalToExternalIdInputSequenceWrapper(
                    user.getInputSequenceForRead(context));
            } else {
                seq = EmptySequence.getInstance();
            }
        } catch(AccessControlException exc) {
            seq = EmptySequence.getInstance();
            logExceptionAndRollBack(new TLSAccessDeniedException(exc));
        } catch(TLException exc) {
            seq = EmptySequence.getInstance();
            logExceptionAndRollBack(exc);
        } catch(Throwable exc) {
            rollbackInternalTransactionIfNotSuccessfullyCommitted();
            throw new RuntimeException("Unable to create user", exc);
        }
    
        return seq;
    }
    /**
     * Method alterUser changes the user attributes of the given user.
     * @param originalLoginName the login of the existing user.
     * @param userName the new full/real name for the existing user. This
     * parameter may be <code>null</code> if the user name should not be
     * changed.
     * @param password the new password for the existing user. This parameter
     * may be <code>null</code> if the password for the user should not be
     * changed.
     * @param defaultDatabase the new name of the default database for the
     * existing user. May be null.
     * @param lockedOut if true, the user is to be locked out, else it
     * is to be unlocked. If <code>null</code> is specified, the status is
     * unchanged.
     * @param locale the new locale. May be null.
     * @return true if the user was altered
     */
	public boolean alterUser(
			String originalLoginName,
			String userName,
			String password,
			String defaultDatabase,
			Boolean lockedOut,
			String locale)
		throws TLException {

        String encryptedPassword = (password == null ? null : EncryptionHelper.encrypt(password));
        if (null != userName && userName.length() > 0) {
            NameValidation.getInstance().validateUserNameContent("user", userName);
        }
        
        assertRequestBoundedInTransactionRequired();
        ReplicationImpl.assertIfSystemIsInReadOnlyState();
        
        try {

            // create a transaction for result generation
            beginInternalTransaction();

            TLSAdministrative.acquireUserNameLock(originalLoginName);

           	// alter the user
           	User user = UserInstanceFactory.getUser(originalLoginName);
            if (userName != null) {
                user.setUserName(userName);
            }
            if (password != null) {
            	Password pw = new Password();
            	pw.setContent(encryptedPassword);
            	user.setPassword(pw);
            }
            if (defaultDatabase != null) {
            	if (defaultDatabase.length() > 0) {
	                ExternalEntryId entryId = new ExternalEntryId(TIGExternalURLFactory.create(defaultDatabase));
	                user.setDefaultDatabase(new InternalEntryId(entryId));
            	} else {
            		user.setDefaultDatabase(new InternalEntryId(Id.NO_ID));
            	}
            }
            if (lockedOut != null) {
                if (lockedOut.booleanValue()) {
                    user.lockOut();
                } else {
                    user.unlockOut();
                }
            }
            if (locale != null) {
            	user.setLocale(locale);
            }
            user.save();
            
            if(Server.isPublisher()) {
                UserRedoHeader redoHeader =
                    new UserRedoHeader(RedoConstants.USER_LEVEL, RedoConstants.UPDATE);
                redoHeader.setUserId(originalLoginName);
                redoHeader.setName(userName);
                redoHeader.setPassword(encryptedPassword);
                redoHeader.setDefaultDatabase(defaultDatabase);
                redoHeader.setIsLocked(lockedOut);
                redoHeader.setLocale(locale);
                redoHeader.setInternalEntryId(user.getInternalEntryId().toString());
                RedoLogManager.getTransactionalRedoLogEntry().addEntryHeader(redoHeader);
                RedoLogManager.getTransactionalRedoLogEntry().setComplete();
            }
       
            // commit the transaction
            commitInternalTransaction();
            return true;
        }
        catch(final AccessControlException e) {
            logExceptionAndRollBack(new TLSAccessDeniedException(e));
        }
        catch(final TLException e) {
            logExceptionAndRollBack(e);
        }
        catch(final Throwable t) {
            rollbackInternalTransactionIfNotSuccessfullyCommitted();
            throw new RuntimeException("Unable to alter user", t);
        }

        return false;
	}	
    /**
     * Method dropUser removes the user with the given loginName from the
     * Tamino X-Node Deamon.
     * @param loginName the name of the user to be removed.
     * @return true if the user was removed
     */
	public boolean dropUser(
			final QueryRuntime context,
		String loginName)
		throws TLException {
	    assertRequestBoundedInTransactionRequired();
        ReplicationImpl.assertIfSystemIsInReadOnlyState();
        
        try {
    
            // create a transaction for result generation
            beginInternalTransaction();
            
            TLSPermission.checkAdminPermission();
            
            TLSAdministrative.acquireCollectionNameLock(CollectionName.USER_COLLECTION.getName());
            TLSAdministrative.acquireUserNameLock(loginName);
    
            User user = UserInstanceFactory.getUser(loginName);
            
            // delete the user document
            user.delete(context);
            
            if(Server.isPublisher()) {
                UserRedoHeader redoHeader =
                    new UserRedoHeader(RedoConstants.USER_LEVEL, RedoConstants.DELETE);
                redoHeader.setUserId(loginName);
                redoHeader.setInternalEntryId(user.getInternalEntryId().toString());
                RedoLogManager.getTransactionalRedoLogEntry().addEntryHeader(redoHeader);
                RedoLogManager.getTransactionalRedoLogEntry().setComplete();
            }
        
            // commit the transaction
            commitInternalTransaction();
            
            return true;
        } catch(AccessControlException exc) {
            logExceptionAndRollBack(new TLSAccessDeniedException(exc));
        } catch(TLException exc) {
            logExceptionAndRollBack(exc);
        } catch(Throwable exc) {
            rollbackInternalTransactionIfNotSuccessfullyCommitted();
            throw new RuntimeException("Unable to drop user", exc);
        }
        
        return false;
	}
    /**
     * Method addGroupsToUser adds the user with the given loginName from the
     * Tamino X-Node Deamon to the specified security groups.
     * @param loginName the name of the user to which groups are to be added.
     * @param securityGroups the name of the security groups to which the user
     * should be added (note, that the user can continue to be a member of all
     * groups to which he belongs already).
     * @return true if the groups were added
     */
	public boolean addGroupsToUser(
			String loginName,
			String[] securityGroups)
		throws TLException {

        assertRequestBoundedInTransactionRequired();
        ReplicationImpl.assertIfSystemIsInReadOnlyState();
        
        try {
    
            // create a transaction for result generation
            beginInternalTransaction();

            TLSPermission.checkAdminPermission();
        
            TLSAdministrative.acquireCollectionIdLock(CollectionId.USER_COLLECTION);
            TLSAdministrative.acquireUserNameLock(loginName);

            User user = UserInstanceFactory.getUser(loginName);
            verifyModifiedAdminUserHasActiveSession(user);
            
            // add the user to the groups
            for(int i = 0; i < securityGroups.length; i++) {
                user.addSecurityGroup(securityGroups[i]);
            }
            user.save();
            
            if(Server.isPublisher()) {
                UserRedoHeader redoHeader =
                    new UserRedoHeader(RedoConstants.USER_LEVEL, RedoConstants.ADD_GROUP_TO_USER);
                redoHeader.setUserId(loginName);
                redoHeader.setGroups(securityGroups);
                redoHeader.setInternalEntryId(user.getInternalEntryId().toString());
                RedoLogManager.getTransactionalRedoLogEntry().addEntryHeader(redoHeader);
                RedoLogManager.getTransactionalRedoLogEntry().setComplete();
            }
        
            // commit the transaction
            commitInternalTransaction();
            
            return true;
        } catch(AccessControlException exc) {
            logExceptionAndRollBack(new TLSAccessDeniedException(exc));
        } catch(TLException exc) {
            logExceptionAndRollBack(exc);
        } catch(Throwable exc) {
            rollbackInternalTransactionIfNotSuccessfullyCommitted();
            throw new RuntimeException("Unable to add groups to user", exc);
        }

        return false;
	}	
    /**
     * Method removeGroupsFromUser removes the user with the given loginName
     * from the Tamino X-Node Deamon from the specified security groups.
     * @param loginName the name of the user from which groups are to be removed.
     * @param securityGroups the name of the security groups from which the user
     * should be removed (note, that the user can continue to be a member of any
     * groups to which he may belong).
     * @return true if the groups were removed
     */
	public boolean removeGroupsFromUser(
			String loginName,
			String[] securityGroups)
		throws TLException {
        assertRequestBoundedInTransactionRequired();
        ReplicationImpl.assertIfSystemIsInReadOnlyState();
        
	    try {
    
            // create a transaction for result generation
            beginInternalTransaction();

            TLSPermission.checkAdminPermission();
        
            TLSAdministrative.acquireCollectionIdLock(CollectionId.USER_COLLECTION);

            User user = UserInstanceFactory.getUser(loginName);
            verifyModifiedAdminUserHasActiveSession(user);

            // remove the user from the groups
            for(int i = 0; i < securityGroups.length; i++) {
                user.removeSecurityGroup(securityGroups[i]);
            }
            user.save();
            
            if(Server.isPublisher()) {
                UserRedoHeader redoHeader =
                    new UserRedoHeader(RedoConstants.USER_LEVEL, RedoConstants.REMOVE_GROUP_FROM_USER);
                redoHeader.setUserId(loginName);
                redoHeader.setGroups(securityGroups);
                redoHeader.setInternalEntryId(user.getInternalEntryId().toString());
                RedoLogManager.getTransactionalRedoLogEntry().addEntryHeader(redoHeader);
                RedoLogManager.getTransactionalRedoLogEntry().setComplete();
            }
        
            // commit the transaction
            commitInternalTransaction();
            
            return true;
        } catch(AccessControlException exc) {
            logExceptionAndRollBack(new TLSAccessDeniedException(exc));
        } catch(TLException exc) {
            logExceptionAndRollBack(exc);
        } catch(Throwable exc) {
            rollbackInternalTransactionIfNotSuccessfullyCommitted();
            throw new RuntimeException("Unable to remove groups from user", exc);
        }

        return false;
	}
    /**
     * Method createGroup creates a new group for the Tamino X-Node.
     * @param name the name for the new group.
     * @param description the optional description for the new group.
     * @param groupDocumentId ID of the group entry-id
     * @return the newly created group document, or an empty sequence if
     *  <i>groupDocumentId</i> is given
     */
    public InputSequence createGroup(
            final QueryRuntime context,
            String name,
            final String description,
            final String groupDocumentId)
        throws TLException {
        
        NameValidation.getInstance().validate("group", name);
        assertRequestBoundedInTransactionRequired();
        ReplicationImpl.assertIfSystemIsInReadOnlyState();
        
        InputSequence seq = EmptySequence.getInstance();
        
        try {
        
        	// create a transaction for result generation
            beginInternalTransaction();
            
            TLSAdministrative.acquireCollectionNameLock(CollectionName.GROUP_COLLECTION.getName());
            TLSAdministrative.acquireGroupNameLock(name);

        	// create the group
        	Group group = new Group();
            group.setName(context, name);
            group.setDescription(description);
            group.setDocumentIdString(groupDocumentId);
            group.save();
            
            if(Server.isPublisher()) {
                GroupRedoHeader redoHeader = new GroupRedoHeader(
                    RedoConstants.GROUP_LEVEL, RedoConstants.CREATE);
                redoHeader.setName(name);
                redoHeader.setComment(description);
                redoHeader.setInternalEntryId(group.getInternalEntryId().toString());
                RedoLogManager.getTransactionalRedoLogEntry().addEntryHeader(redoHeader);
                RedoLogManager.getTransactionalRedoLogEntry().setComplete();
            }
        
            // commit the transaction
            commitInternalTransaction();
            
            if(groupDocumentId == null) {
                seq = group.getInputSequenceForRead(context);
            } else {
                seq = EmptySequence.getInstance();
            }
		} catch(AccessControlException exc) {
            seq = EmptySequence.getInstance();
			logExceptionAndRollBack(new TLSAccessDeniedException(exc));
        } catch(TLException exc) {
            seq = EmptySequence.getInstance();
            logExceptionAndRollBack(exc);
        } catch(Throwable exc) {
            rollbackInternalTransactionIfNotSuccessfullyCommitted();
            throw new RuntimeException("Unable to create group", exc);
        }	
        
        return seq;
	}
    /**
     * Method createGroup creates a new group with unassigned internal id for the Tamino X-Node.
     * @param context the context this methods is executed in.
     * @param name the name for the new group.
     * @param description the optional description for the new group.
     * @return the newly created group document
     */
	public InputSequence createGroup(
			final QueryRuntime context,
		String name,
		final String description)
		throws TLException {
        return createGroup(context, name, description, null);
	}
    /**
     * Method dropGroup removes the group with the given name from the
     * Tamino X-Node Deamon.
     * @param context the context this methods is executed in.
     * @param name the name of the group to be removed.
     * @return true if the group was removed
     */
	public boolean dropGroup(
			final QueryRuntime context,
		String name)
		throws TLException {
	    assertRequestBoundedInTransactionRequired();
        ReplicationImpl.assertIfSystemIsInReadOnlyState();
        
        try {
            // create a transaction for result generation
            beginInternalTransaction();

            TLSAdministrative.acquireCollectionNameLock(CollectionName.GROUP_COLLECTION.getName());
            TLSAdministrative.acquireGroupNameLock(name);

        	final Group group = GroupInstanceFactory.getGroup(name);
            
            // delete the group document
            group.delete(context);
            
            if(Server.isPublisher()) {
                GroupRedoHeader redoHeader =
                    new GroupRedoHeader(RedoConstants.GROUP_LEVEL, RedoConstants.DELETE);
                redoHeader.setName(name);
                redoHeader.setInternalEntryId(group.getInternalEntryId().toString());
                RedoLogManager.getTransactionalRedoLogEntry().addEntryHeader(redoHeader);
                RedoLogManager.getTransactionalRedoLogEntry().setComplete();
            }
        
            // commit the transaction
            commitInternalTransaction();
            
            return true;
        } catch(AccessControlException exc) {
            logExceptionAndRollBack(new TLSAccessDeniedException(exc));
        } catch(TLException exc) {
            logExceptionAndRollBack(exc);
        } catch(Throwable exc) {
            rollbackInternalTransactionIfNotSuccessfullyCommitted();
            throw new RuntimeException("Unable to drop group", exc);
        }
        
        return false;
	}
    /**
     * Method alterGroup changes the attributes of the given group.
     * @param name the original name of the group of be changed.
     * @param description the new description for the existing group.
     * @return true if the group was altered
     */
	public boolean alterGroup(
			String name,
			String description)
		throws TLException {
        
        NameValidation.getInstance().validate("group", name);
        assertRequestBoundedInTransactionRequired();
        ReplicationImpl.assertIfSystemIsInReadOnlyState();
        
        try {
        
        	// create a transaction for result generation
            beginInternalTransaction();
            
            TLSAdministrative.acquireGroupNameLock(name);

        	// alter the group
        	final Group group = GroupInstanceFactory.getGroup(name);
            group.setDescription(description);
            group.save();
            
            if(Server.isPublisher()) {
                GroupRedoHeader redoHeader =
                    new GroupRedoHeader(RedoConstants.GROUP_LEVEL, RedoConstants.UPDATE);
                redoHeader.setName(name);
                redoHeader.setComment(description);
                redoHeader.setInternalEntryId(group.getInternalEntryId().toString());
                RedoLogManager.getTransactionalRedoLogEntry().addEntryHeader(redoHeader);
                RedoLogManager.getTransactionalRedoLogEntry().setComplete();
            }
        
            // commit the transaction
            commitInternalTransaction();
            
            return true;
		} catch(AccessControlException exc) {
			logExceptionAndRollBack(new TLSAccessDeniedException(exc));
        } catch(TLException exc) {
            logExceptionAndRollBack(exc);
        } catch(Throwable exc) {
            rollbackInternalTransactionIfNotSuccessfullyCommitted();
            throw new RuntimeException("Unable to alter group", exc);
        }	
        
        return false;
	}	
    /**
     * Method listGroup lists the group which matches the name
     * sent as argument.
     * @param context the context this methods is executed in.
     * @param name the name of the group to be listed.
     * @return a document with group information.
     */
	public static InputSequence listGroup(
			final QueryRuntime context,
		String name)
		throws TLException {
		return getGroupsQueriable(context, name).loadDocument(context, LoadOptions.DEFAULT);
	}
    /**
     * Method createDatabase creates a new database for the Tamino X-Node
     * Server using a given name and description.
     * @param context a query processing context.
     * @param name the name of the database being created.
     * @param description the description of the database being created.
     * @param databaseDocumentId Identification of the entry for the new database
     * @return the newly created database document, or an empty sequence if
     *  <i>databaseDocumentId</i> is given
     */
    public InputSequence createDatabase(
            final QueryRuntime context,
            String name,
            final String description,
            final String databaseDocumentId)
        throws TLException {
        
        NameValidation.getInstance().validate("database", name);
        assertRequestBoundedInTransactionRequired();
        ReplicationImpl.assertIfSystemIsInReadOnlyState();
        
        try {
            // create a transaction for result generation
            beginInternalTransaction();
            
            TLSPermission.checkAdminPermission();
    
            TLSAdministrative.acquireCollectionNameLock(CollectionName.DATABASE_COLLECTION.getName());
            TLSAdministrative.acquireDatabaseNameLock(name);
    
            final Database database = new DatabaseImpl(databaseDocumentId);
            database.setName(name);
            database.setDescription(description);
            
            database.save(context);
            
            if(Server.isPublisher()) {
                DatabaseRedoHeader redoHeader =
                    new DatabaseRedoHeader(RedoConstants.DATABASE_LEVEL, RedoConstants.CREATE);
                redoHeader.setInternalEntryId(new InternalEntryId(database.getDatabaseId()).toString());
                redoHeader.setDatabaseName(name);
                redoHeader.setDescription(description);
                RedoLogManager.getTransactionalRedoLogEntry().addEntryHeader(redoHeader);
                RedoLogManager.getTransactionalRedoLogEntry().setComplete();
            }
        
            // commit the transaction
            commitInternalTransaction();
           
            InputSequence seq;
            
            if(databaseDocumentId == null) {
                seq = database.getInputSequenceForRead(context);
            } else {
                seq = EmptySequence.getInstance();
            }
            
            return seq;
        } catch(AccessControlException exc) {
            InputSequence seq = EmptySequence.getInstance();
            
            logExceptionAndRollBack(new TLSAccessDeniedException(exc));
            
            return seq;
        } catch(TLException exc) {
            logExceptionAndRollBack(exc);
            throw exc;
        } catch(Throwable exc) {

            rollbackInternalTransactionIfNotSuccessfullyCommitted();
            throw new RuntimeException("Unable to create database", exc);
        }
    }	
    /**
     * Method createDatabase creates a new database with unassigned internal id for the Tamino X-Node
     * Server using a given name and description.
     * @param context a query processing context.
     * @param name the name of the database being created.
     * @param description the description of the database being created.
     * @return the newly created database document
     */
	public InputSequence createDatabase(
			final QueryRuntime context,
		String name,
		final String description)
		throws TLException {
        return createDatabase(context, name, description, null);
	}
    /**
     * Method dropDatabase removes the database with the given name from the
     * Tamino X-Node Deamon.
     * @param context a query processing context.
     * @param name the name of the database to be removed.
     * @return true if the database was removed
     */
	public boolean dropDatabase(
			final QueryRuntime context,
		String name)
		throws TLException {
        assertRequestBoundedInTransactionRequired();
        ReplicationImpl.assertIfSystemIsInReadOnlyState();

        try {
            // create a transaction for result generation
            beginInternalTransaction();
            
            TLSAdministrative.acquireCollectionNameLock(CollectionName.DATABASE_COLLECTION.getName());
            TLSAdministrative.acquireCollectionNameLock(CollectionName.COLLECTION_COLLECTION.getName());
            TLSAdministrative.acquireDatabaseNameLock(name);
    
            final DatabaseNameInstanceFactory factory = DatabaseNameInstanceFactory.getInstance();
            final Name databaseName = factory.getName(name);
            final Id databaseId = databaseName.getAssociatedId();
            final Database database = DatabaseInstanceFactory.getDatabase(databaseId);
            
            // check whether the actual user is allowed to delete the database
            checkDatabasePermission(database, TLSPermissionConstant.DATABASE_DELETE_PERMISSION);
            
            // delete the database
            database.delete(context);
            
            if(Server.isPublisher()) {
                DatabaseRedoHeader redoHeader =
                    new DatabaseRedoHeader(RedoConstants.DATABASE_LEVEL, RedoConstants.DELETE);
                redoHeader.setInternalEntryId(new InternalEntryId(databaseId).toString());
                redoHeader.setDatabaseName(name);
                RedoLogManager.getTransactionalRedoLogEntry().addEntryHeader(redoHeader);
                RedoLogManager.getTransactionalRedoLogEntry().setComplete();
            }
        
            // commit the transaction
            commitInternalTransaction();
            
            return true;
        } catch(AccessControlException exc) {
            logExceptionAndRollBack(new TLSAccessDeniedException(exc));
        } catch(TLException exc) {
            logExceptionAndRollBack(exc);
        } catch(final Throwable exc) {
            rollbackInternalTransactionIfNotSuccessfullyCommitted();
            throw new RuntimeException("Unable to drop database", exc);
        }

        return false;
	}
	
    /**
     * Helper method which checks that the current user is allowed to
     * perform the given operation on this database.
     * @param database a component, i.e. the database to be checked
     * @param permission the permission constant which has to be checked
     * @throws AccessControlException if the current user does not have
     *    'readdatabasenodes','updatedatabasenodes', ..., permission, or
     *    does not have administrative privileges.
     */
     static void checkDatabasePermission(Database database, TLSPermissionConstant permission) {
         TLSPermission.checkPermission(new TLSPermission(
             database.getPermissions(), permission));
     }	
	/**
	 * Method alterDatabase changes the name and/or description of the given database.
	 * @param context a query processing context.
	 * @param database the current name of the database.
	 * @param name the new name of the database, may be null.
	 * @param description the new description of the database, may be null.
	 * @return true if the database was altered
	 */
	public boolean alterDatabase(
			final QueryRuntime context,
			String database,
			String name,
		String description)
		throws TLException {
        if (null != name) {
            NameValidation.getInstance().validateNameContent("database", name);
        }
        assertRequestBoundedInTransactionRequired();
        ReplicationImpl.assertIfSystemIsInReadOnlyState();

        try {

            // create a transaction for result generation
            beginInternalTransaction();

            TLSAdministrative.acquireCollectionNameLock(CollectionName.DATABASE_COLLECTION.getName());
            TLSAdministrative.acquireDatabaseNameLock(name);
            
            final DatabaseNameInstanceFactory factory = DatabaseNameInstanceFactory.getInstance();
            final Name databaseName = factory.getName(database);
            final Id databaseId = databaseName.getAssociatedId();
            final Database db = retrieveDatabaseToAlter(databaseName);
    
            // check whether the actual user is allowed to update the database
            checkDatabasePermission(db, TLSPermissionConstant.DATABASE_UPDATE_PERMISSION);

            if (null != name) {
                db.setName(name);
            }
            if (null != description) {
                db.setDescription(description);
            }

            db.save(context);
    
            if(Server.isPublisher()) {
                DatabaseRedoHeader redoHeader =
                    new DatabaseRedoHeader(RedoConstants.DATABASE_LEVEL, RedoConstants.UPDATE);
                redoHeader.setInternalEntryId(new InternalEntryId(databaseId).toString());
                redoHeader.setDatabaseName(database);
                redoHeader.setDatabaseNewName(name);
                redoHeader.setDescription(description);
                RedoLogManager.getTransactionalRedoLogEntry().addEntryHeader(redoHeader);
                RedoLogManager.getTransactionalRedoLogEntry().setComplete();
            }

            // commit the transaction
            commitInternalTransaction();
            return true;
        } catch(AccessControlException exc) {
            logExceptionAndRollBack(new TLSAccessDeniedException(exc));
        } catch(TLException exc) {
            logExceptionAndRollBack(exc);
        } catch(final Throwable exc) {
            rollbackInternalTransactionIfNotSuccessfullyCommitted();
            throw new RuntimeException("Unable to alter database", exc);
        }

        return false;
	}
    /**
	 * Retrieves the Database that should be altered for the given databaseName.
	 * 
	 * @param databaseName the name of the Database to be altered
	 * @return the Database to be altered
	 * @throws DatabaseErrorException if there's a problem with retrieving the Database
	 *         via the name (see IdLookupException)
	 * @throws IdLookupException if the id cannot be retrieved for a name
	 */
	public static Database retrieveDatabaseToAlter(final Name databaseName)
			throws DatabaseErrorException, IdLookupException {
		final Id databaseId = databaseName.getAssociatedId();
		return DatabaseInstanceFactory.getDatabase(databaseId);
	}
	
	/**
	 * Rolls back the internal transaction and re-throws the given exception
	 * of an administrative method.
	 * 
	 * @param exc any TLException not to be handled internally
	 * @throws TLException the same exception that is given as parameter
	 */
    static void logExceptionAndRollBack(TLException exc) throws TLException {
        try {
	        throw exc;
		} finally {
			rollbackInternalTransactionIfNotSuccessfullyCommitted();        	
        }
    }
    /**
     * Method createDataSource creates a new data source for the Tamino
     * X-Node Server using the Adapter specified.
     * @param context a query processing context.
     * @param name the name of the data source being created.
     * @param adapterName the name of the adapter.
     * @param datasourceConfig an XML document with configuration data from which
     *  the new data source will be generated.
     * @param description the description of the data source being created.
     * @param dataSourceIdString the ID String of data source being created
     * @return the newly created data source document, or an empty sequence if
     *  <i>dataSourceIdString</i> is given
     */
    public InputSequence createDataSource(
            final QueryRuntime context,
            String name,
            String adapterName,
            final InputStream datasourceConfig,
            final String description,
            final String dataSourceIdString)
        throws TLException {
        
        NameValidation.getInstance().validate("datasource", name);
        NameValidation.getInstance().validate("adapter", adapterName);
        assertRequestBoundedInTransactionRequired();
        
        DatasourceRedoHeader redoHeader = null;
        
        ReplicationImpl.assertIfSystemIsInReadOnlyState();
        
        try {
            // create a transaction for result generation
            beginInternalTransaction();
    
            TLSPermission.checkAdminPermission();
    
            TLSAdministrative.acquireCollectionNameLock(CollectionName.DATASOURCE_COLLECTION.getName());
            TLSAdministrative.acquireDataSourceNameLock(name);
            TLSAdministrative.acquireAdapterIdLock(adapterName);
    
            final Adapter adapter = Server.getAdapter(new AdapterName(adapterName));
            
            if(!PluginManager.getInstance().isPluginLoaded(adapterName) && !adapterName.equals(AdapterId.NATIVE_ADAPTER.getAssociatedName().getName()))
            {
            	throw new PluginNotLoadedException(adapterName); 
            }
            
            if (adapterName.equals("JMS") && !validateAdapterResourceLimitation(adapter)) {
                throw new LicenseConstraintException();
            }
            
            Id dataSourceId = Id.NO_ID;
            if(dataSourceIdString != null) {
                dataSourceId = new DataSourceId(dataSourceIdString);
            }
            
            // create copy of input stream to be written into redo log in case of replication
            final InputStream configStream;
            if(Server.isPublisher()) {
                redoHeader = new DatasourceRedoHeader(RedoConstants.DATASOURCE_LEVEL, RedoConstants.CREATE);
                configStream = new RedoLogInputStream(datasourceConfig);
            } else {
                configStream = datasourceConfig;
            }
            final Adapter clonedAdapter = ((AdapterImpl)adapter).cloneAdapter();
            final RulesDataSource datasource = clonedAdapter.createDataSourceInstance(
                context, name, configStream, description, dataSourceId);
                
            AdapterInstanceFactory.getInstance().updateAdapter(clonedAdapter.getId(), clonedAdapter);
                    
            if(Server.isPublisher()) {
                redoHeader.setInternalEntryId(new InternalEntryId(datasource.getId()).toString());
                redoHeader.setAdapterName(adapterName);
                redoHeader.setName(name);
                redoHeader.setDescription(description);
                redoHeader.setConfiguration(((RedoLogInputStream)configStream).getBytes());
                ((RedoLogInputStream)configStream).cleanup();
                RedoLogManager.getTransactionalRedoLogEntry().addEntryHeader(redoHeader);
                RedoLogManager.getTransactionalRedoLogEntry().setComplete();
            }
        
            // commit the transaction
            commitInternalTransaction();
            
            InputSequence seq;
            
            if(dataSourceIdString == null) {
                seq = datasource.getInputSequenceForRead(context);
            } else {
                seq = EmptySequence.getInstance();
            }
            
            return seq;
        } catch(AccessControlException exc) {
            InputSequence seq = EmptySequence.getInstance();
            logExceptionAndRollBack(new TLSAccessDeniedException(exc));
            return seq;
        } catch(TLException exc) {
            InputSequence seq = EmptySequence.getInstance();
            logExceptionAndRollBack(exc);
            return seq;
        } catch(final Throwable exc) {
            rollbackInternalTransactionIfNotSuccessfullyCommitted();
            DatasourceCreationException rtexc = new DatasourceCreationException(exc);
            rtexc.setArguments(name, exc.getMessage());
            throw rtexc; 
        }
    }
    /**
     * Method createDataSource creates a new data source for the Tamino
     * X-Node Server using the Adapter specified.
     * @param context a query processing context.
     * @param name the name of the data source being created.
     * @param adapterName the name of the adapter.
     * @param configuration an XML document with configuration data from which
     *  the new data source will be generated.
     * @param description the description of the data source being created.
     * @return the newly created data source document
     */
	public InputSequence createDataSource(
			final QueryRuntime context,
		String name,
		String adapterName,
		final InputStream configuration,
		final String description)
		throws TLException {
        return createDataSource(context, name, adapterName, configuration, description, null);
	}
    /**
     * Method alterDataSource changes the configuration data for the given data
     * source. This method directs the request to the appropriate adapter (which
     * is identified in the name) and has the adapter alter the requested data source.
     * @param name the name of the data source to be altered.
     * @param configuration a stream with the new configuration data.
     * @param description the new description for the data source.
     * @return true if the data source was altered
     */
	public boolean alterDataSource(
			final QName name,
			final InputStream configuration,
		final String description)
		throws TLException {
		assertRequestBoundedInTransactionRequired();
        final String dsName = name.getNamespaceURI().toString();
        DatasourceRedoHeader redoHeader = null;
        try {

            // create a transaction for result generation
            beginInternalTransaction();
    
            TLSPermission.checkAdminPermission();
    
            TLSAdministrative.acquireCollectionNameLock(CollectionName.DATASOURCE_COLLECTION.getName());

            final String adapterName = name.getLocalName().toString();
            final Name aName = new AdapterName(adapterName);
            TLSAdministrative.acquireDataSourceNameLock(dsName);
            TLSAdministrative.acquireAdapterIdLock(aName.getName());
    
            // fails if the adapter name cannot be resolved
            aName.getAssociatedId();
            final Id dsId = DataSourceNameInstanceFactory.getInstance().getName(dsName).getAssociatedId();
            final Adapter adapter = Server.getAdapter(aName);
            final RulesDataSource datasource =
                Server.getDatasource((DataSourceId)dsId);
            
            // create copy of input stream to be written into redo log in case of replication
            final InputStream configStream;
            if(Server.isPublisher()) {
                redoHeader = new DatasourceRedoHeader(RedoConstants.DATASOURCE_LEVEL, RedoConstants.UPDATE);
                configStream = new RedoLogInputStream(configuration);
            } else {
                configStream = configuration;
            }
    
            adapter.alterDataSource(datasource, configStream, description);
    
            if(Server.isPublisher()) {
                redoHeader.setInternalEntryId(new InternalEntryId(datasource.getId()).toString());
                redoHeader.setAdapterName(adapterName);
                redoHeader.setName(dsName);
                redoHeader.setDescription(description);
                redoHeader.setConfiguration(((RedoLogInputStream)configStream).getBytes());
                ((RedoLogInputStream)configStream).cleanup();
                RedoLogManager.getTransactionalRedoLogEntry().addEntryHeader(redoHeader);
                RedoLogManager.getTransactionalRedoLogEntry().setComplete();
            }
        
            // commit the transaction
            commitInternalTransaction();
            return true;
		} catch(AccessControlException exc) {
			logExceptionAndRollBack(new TLSAccessDeniedException(exc));
        } catch(TLException exc) {
            logExceptionAndRollBack(exc);
        } catch(final Throwable exc) {
            rollbackInternalTransactionIfNotSuccessfullyCommitted();
            final AlterDatasourceException rtexc = new AlterDatasourceException(exc);
            rtexc.setArguments(dsName, exc.getMessage());
            throw rtexc;
        }

        return false;
	}	
    /**
     * Method alterDataSourceLogging updates logging information for the given data
     * source.
     * @param name the name of the data source to be altered.
     * @param enabled whether logging is enabled.
     * @param levelString the logging level.
     * @param location the directory of the log file.
     * @param sizeMB the maximum log file size (MB).
     * @param count the maximum number of back up log files.
     * @return true if the logging settings were updated
     */
	public static boolean alterDataSourceLogging(
			final QName name,
			final boolean enabled,
			final String levelString,
			final String location,
            Integer sizeMB,
            Integer count)
		throws TLException {
        boolean rvalue = false;

        ReplicationImpl.assertIfSystemIsInReadOnlyState();

        try {
            
            // create a transaction for result generation
            beginInternalTransaction();
    
            TLSPermission.checkAdminPermission();
    
            TLSAdministrative.acquireCollectionNameLock(CollectionName.DATASOURCE_COLLECTION.getName());

            final String adapterName = name.getLocalName().toString();
            final String dsName = name.getNamespaceURI().toString();
            // fails if the adapter name cannot be resolved
            new AdapterName(adapterName).getAssociatedId();
            TLSAdministrative.acquireDataSourceNameLock(dsName);
    
            final RulesDataSource datasource =
                Server.getDatasource((DataSourceId)DataSourceNameInstanceFactory.getInstance()
                    .getName(dsName).getAssociatedId());
                
            LoggingConfig loggingService = createLoggingConfigForUpdate(dsName, null, enabled, levelString, location, sizeMB, count);
             
            datasource.setLoggingService(loggingService);
    
            if(Server.isPublisher()) {
                DatasourceRedoHeader redoHeader = new DatasourceRedoHeader(RedoConstants.DATASOURCE_LEVEL, RedoConstants.ALTER_DATASOURCE_LOGGING);
                redoHeader.setInternalEntryId(new InternalEntryId(datasource.getId()).toString());
                redoHeader.setAdapterName(adapterName);
                redoHeader.setName(dsName);
                redoHeader.setIsLogEnable(enabled);
                redoHeader.setLogLevel(levelString);
                redoHeader.setLogLocation(location);
                redoHeader.setLogMaxSize(sizeMB);
                redoHeader.setLogMaxRollover(count);
                RedoLogManager.getTransactionalRedoLogEntry().addEntryHeader(redoHeader);
                RedoLogManager.getTransactionalRedoLogEntry().setComplete();
            }
        
            // commit the transaction
            commitInternalTransaction();
            
            rvalue = true;
        } catch (IllegalArgumentException exc) { // invalid log level
            TLException tlsexception;
            
            if(exc.getMessage().endsWith(" is not a valid LogLevel")) {
                tlsexception = new UnsupportedLoggingLevelException();
                ((UnsupportedLoggingLevelException)tlsexception).setArguments(levelString);
            } else {
                tlsexception = new TLException(exc);
            }
            
            logExceptionAndRollBack(tlsexception);
        } catch(AccessControlException exc) {
            logExceptionAndRollBack(new TLSAccessDeniedException(exc));
        } catch(TLException exc) {
            logExceptionAndRollBack(exc);
        } catch(final Throwable exc) {
            rollbackInternalTransactionIfNotSuccessfullyCommitted();
            throw new RuntimeException("Unable to alter datasource logging", exc);
        }

        return rvalue;
	}    
    /**
     * Method dropDataSource removes the data source with the given name from the
     * Tamino X-Node Deamon.
     * @param context the context this methods is executed in.
     * @param name the name of the data source to be removed.
     * @return true if the data source was removed
     */
	public boolean dropDataSource(
			final QueryRuntime context,
			final QName name)
		throws TLException {
		assertRequestBoundedInTransactionRequired();
        ReplicationImpl.assertIfSystemIsInReadOnlyState();

        final String dsName = name.getNamespaceURI().toString();
		try {
    
			// create a transaction for result generation
			beginInternalTransaction();
    
			TLSPermission.checkAdminPermission();
	    
			TLSAdministrative.acquireCollectionNameLock(CollectionName.DATASOURCE_COLLECTION.getName());
	
			final CharArrayReference localName = name.getLocalName();
            String optionalAdapterDefinition = null;
            if (CharArrayReference.NULL_REFERENCE != localName) {
                optionalAdapterDefinition = localName.toString();
                validateAdapterNameGiven(optionalAdapterDefinition);
            }
	        TLSAdministrative.acquireDataSourceNameLock(dsName);
			final Adapter adapter = Server.getAdapterFromDataSourceName(context, dsName);
            TLSAdministrative.acquireAdapterIdLock(adapter.getName().getName());
	        final Id dsId = DataSourceNameInstanceFactory.getInstance().getName(dsName)
	            .getAssociatedId();

            final Adapter clonedAdapter = ((AdapterImpl)adapter).cloneAdapter();
            clonedAdapter.destroyDataSourceInstance(dsId);
            AdapterInstanceFactory.getInstance().updateAdapter(clonedAdapter.getId(), clonedAdapter);
  
            if(Server.isPublisher()) {
                DatasourceRedoHeader redoHeader = new DatasourceRedoHeader(RedoConstants.DATASOURCE_LEVEL, RedoConstants.DELETE);
                redoHeader.setInternalEntryId(new InternalEntryId(dsId).toString());
                redoHeader.setAdapterName(adapter.getName().getName());
                redoHeader.setName(dsName);
                RedoLogManager.getTransactionalRedoLogEntry().addEntryHeader(redoHeader);
                RedoLogManager.getTransactionalRedoLogEntry().setComplete();
            }
	        
            if (null != optionalAdapterDefinition
                && !adapter.getName().getName().equals(optionalAdapterDefinition)) {
                
                UnrefenceAdapterGivenFromDroppingDatasourceWarning exc =
                    new UnrefenceAdapterGivenFromDroppingDatasourceWarning();
                exc.setArguments(optionalAdapterDefinition, dsName);
                context.log(4, exc);
            }
			// commit the transaction
			commitInternalTransaction();
            
			return true;
		} catch(AccessControlException exc) {
			logExceptionAndRollBack(new TLSAccessDeniedException(exc));
        } catch(TLException exc) {
            logExceptionAndRollBack(exc);
        } catch(final Throwable exc) {
            rollbackInternalTransactionIfNotSuccessfullyCommitted();
            DropDatasourceException rtexc = new DropDatasourceException(exc);
            rtexc.setArguments(dsName, exc.getMessage());
            throw rtexc;
        }
	
        return false;
	}	
    public InputSequence createPathAlias(
           final QueryRuntime context,
           String name,
           String path) throws TLException {
        return createPathAlias(context, name, path, null);
	}
    /**
     * Method createPathAlias creates a new path-alias for the given path.
     * @param context a query processing context.
     * @param name the name of the new path-alias.
     * @param path the new path for the path-alias being created.
     * @param pathAliasDocumentId ID of the path-alias entry
     * @return the newly created path-alias document, or an empty sequence if
     *  <i>pathAliasDocumentId</i> is given
     */
    public InputSequence createPathAlias(
            final QueryRuntime context,
            String name,
            String path,
            final String pathAliasDocumentId) throws TLException {
        
        NameValidation.getInstance().validate("pathalias", name);        
        assertRequestBoundedInTransactionRequired();
        
        if(name == null || name.length() == 0) {
            throw new PathAliasInvalidNameException();
        }
        if(path == null || path.length() == 0) {
            throw new PathAliasEmptyException();
        }
        
        ReplicationImpl.assertIfSystemIsInReadOnlyState();
        
        try {
            // create a transaction for result generation
            beginInternalTransaction();
    
            TLSPermission.checkAdminPermission();
    
            TLSAdministrative.acquireCollectionNameLock(CollectionName.PATHALIAS_COLLECTION.getName());
            TLSAdministrative.acquirePathAliasNameLock(name);
    
            // create the path alias
            PathaliasDescriptor descriptor = new PathaliasDescriptor();
            descriptor.setName(name);
            descriptor.setPath(path);
            PathAlias pathAlias = new PathAlias(context, descriptor);
            
            if(Server.isPublisher()) {
                PathaliasRedoHeader redoHeader = new PathaliasRedoHeader(RedoConstants.PATHALIAS_LEVEL, RedoConstants.CREATE);
                redoHeader.setAlias(name);
                redoHeader.setPath(path);
                redoHeader.setInternalEntryId(pathAlias.getInternalEntryId().toString());
                RedoLogManager.getTransactionalRedoLogEntry().addEntryHeader(redoHeader);
                RedoLogManager.getTransactionalRedoLogEntry().setComplete();
            }
        
            // commit the transaction
            commitInternalTransaction();
            
            InputSequence seq;
            
            if(pathAliasDocumentId == null) {
                seq = pathAlias.getPathAliasForRead(DefaultSystemContext.getInstance());
            } else {
                seq = EmptySequence.getInstance();
            }
            
            return seq;
        } catch(AccessControlException exc) {
            InputSequence seq = EmptySequence.getInstance();
            logExceptionAndRollBack(new TLSAccessDeniedException(exc));
            return seq;
        } catch(TLException exc) {
            InputSequence seq = EmptySequence.getInstance();
            logExceptionAndRollBack(exc);
            return seq;
        } catch(final Throwable exc) {
            rollbackInternalTransactionIfNotSuccessfullyCommitted();
            throw new RuntimeException("Unable to create path-alias", exc);
        }
	}	
    /**
     * Method alterPathAlias changes the configuration data for the given path-alias.
     * @param name the name of the path-alias to be altered.
     * @param newPath the new path for the given path-alias.
     * @return true if the path-alias was altered
     */
	public boolean alterPathAlias(
			QueryRuntime context,
		String name,
		String newPath)
		throws TLException {

		assertRequestBoundedInTransactionRequired();
        ReplicationImpl.assertIfSystemIsInReadOnlyState();

		try {

			// create a transaction for result generation
			beginInternalTransaction();
            
            TLSPermission.checkAdminPermission();
    
			TLSAdministrative.acquirePathAliasNameLock(name);

			// alter the path alias
            Name pName = PathAliasNameInstanceFactory.getName(name);
            PathAlias pathAlias = PathAliasInstanceFactory.getPathAlias(pName.getAssociatedId());
            pathAlias.setPath(newPath);
            pathAlias.save(context);
            
            if(Server.isPublisher()) {
                PathaliasRedoHeader redoHeader = new PathaliasRedoHeader(RedoConstants.PATHALIAS_LEVEL, RedoConstants.UPDATE);
                redoHeader.setAlias(name);
                redoHeader.setPath(newPath);
                redoHeader.setInternalEntryId(pathAlias.getInternalEntryId().toString());
                RedoLogManager.getTransactionalRedoLogEntry().addEntryHeader(redoHeader);
                RedoLogManager.getTransactionalRedoLogEntry().setComplete();
            }
        
			// commit the transaction
			commitInternalTransaction();
            
			return true;
		} catch(AccessControlException exc) {
			logExceptionAndRollBack(new TLSAccessDeniedException(exc));
        } catch(TLException exc) {
            logExceptionAndRollBack(exc);
        } catch(final Throwable exc) {
            rollbackInternalTransactionIfNotSuccessfullyCommitted();
            throw new RuntimeException("Unable to alter path-alias", exc);
        }

        return false;
	}	
    /**
     * Method dropPathAlias removes the path-alias with the given name from the
     * Tamino X-Node Deamon.
     * @param name the name of the path-alias to be removed.
     * @return true if the path-alias was removed
     */
	public boolean dropPathAlias(
			final QueryRuntime context,
		String name)
		throws TLException {

		assertRequestBoundedInTransactionRequired();
        ReplicationImpl.assertIfSystemIsInReadOnlyState();
        
		try {
    
			// create a transaction for result generation
			beginInternalTransaction();
            
            TLSPermission.checkAdminPermission();
    
			TLSAdministrative.acquireCollectionNameLock(CollectionName.PATHALIAS_COLLECTION.getName());
			TLSAdministrative.acquirePathAliasNameLock(name);
	
			// delete the path alias document
            Name pName = PathAliasNameInstanceFactory.getName(name);
            PathAlias pathAlias = PathAliasInstanceFactory.getPathAlias(pName.getAssociatedId());
            pathAlias.delete(context);
            
            if(Server.isPublisher()) {
                PathaliasRedoHeader redoHeader = new PathaliasRedoHeader(RedoConstants.PATHALIAS_LEVEL, RedoConstants.DELETE);
                redoHeader.setAlias(name);
                redoHeader.setInternalEntryId(pathAlias.getInternalEntryId().toString());
                RedoLogManager.getTransactionalRedoLogEntry().addEntryHeader(redoHeader);
                RedoLogManager.getTransactionalRedoLogEntry().setComplete();
            }
        
			// commit the transaction
			commitInternalTransaction();
            
			return true;
		} catch(AccessControlException exc) {
			logExceptionAndRollBack(new TLSAccessDeniedException(exc));
        } catch(TLException exc) {
            logExceptionAndRollBack(exc);
        } catch(final Throwable exc) {
            rollbackInternalTransactionIfNotSuccessfullyCommitted();
            throw new RuntimeException("Unable to drop path-alias", exc);
        }
	
        return false;
    }
    /**
     * Method deployAdapter loads a previously "undeployed" (unregistered)
     * adapter and makes it available again to the Tamino X-Node.
     * @param aid the identifier for the adapter to be deployed.
     */	
	public boolean deployAdapter(final Id aid) throws TLException {
	    try {
            assertRequestBoundedInTransactionRequired();    
            // create a transaction for result generation
            beginInternalTransaction();
            TLSPermission.checkAdminPermission();
     
            TLSAdministrative.acquireCollectionNameLock(CollectionName.ADAPTER_COLLECTION.getName());
            AdapterImpl adapter = new AdapterImpl(aid);
            Server.getInstance().loadAdapter(adapter);

			// commit the transaction
			commitInternalTransaction();
            
			return true;
		} catch(AccessControlException exc) {
			logExceptionAndRollBack(new TLSAccessDeniedException(exc));
        } catch(TLException exc) {
            logExceptionAndRollBack(exc);
        } catch(final Throwable exc) {
            rollbackInternalTransactionIfNotSuccessfullyCommitted();
            throw new RuntimeException("Unable to deploy adapter", exc);
        }
	
        return false;
    }
    /**
     * Method deployAdapter deploys an adapter described by the given sequence
     * and makes it available to the Tamino X-Node.
     * @param context a query processing context.
     * @param is the adapter description.
     */	
	public boolean deployAdapter(final QueryRuntime   context,
                                 final InputSequence  is) throws TLException {
        try {
            assertRequestBoundedInTransactionRequired();

            InputSequenceStream cis = new InputSequenceStream();
            
            try {
                cis.serialize(is);
            } catch(final IOException exc) {
                context.error(QueryIOException.streamError(exc));
            }
            
            // create a transaction for result generation
            beginInternalTransaction();
            TLSPermission.checkAdminPermission();
     
            TLSAdministrative.acquireCollectionNameLock(CollectionName.ADAPTER_COLLECTION.getName());
            final Adapter adapter = new AdapterImpl(cis.isEmpty() ? null : cis);
            adapter.deployAdapter();
            Server.getInstance().loadAdapter(adapter);
            
            if(Server.isPublisher()) {
                final AdapterRedoHeader redoHeader =
                    new AdapterRedoHeader(RedoConstants.ADAPTER_LEVEL, RedoConstants.DEPLOY_ADAPTER);
                redoHeader.setInternalEntryId(new DocumentId(CollectionId.ADAPTER_COLLECTION,
                                              adapter.getId().getId()).toString());
                redoHeader.setAdapterId(adapter.getId().getId());
                RedoLogManager.getTransactionalRedoLogEntry().addEntryHeader(redoHeader);
                RedoLogManager.getTransactionalRedoLogEntry().setComplete();
            }

            // commit the transaction
            commitInternalTransaction();

            return true;
        } catch(AccessControlException exc) {
            logExceptionAndRollBack(new TLSAccessDeniedException(exc));
        } catch(TLException exc) {
            logExceptionAndRollBack(exc);
        } catch(final Throwable exc) {
            rollbackInternalTransactionIfNotSuccessfullyCommitted();
            throw new RuntimeException("Unable to deploy adapter", exc);
        }

        return false;
    }	
    /**
     * Method undeployAdapter removes a previously loaded adapter from the
     * Tamino X-Node without destroying it or its associated data sources
     * in the process.
     * @param adapterName the name of the adapter.
     */	
	public boolean undeployAdapter(String adapterName) throws TLException {
	    try {
            assertRequestBoundedInTransactionRequired();
            // create a transaction for result generation
            beginInternalTransaction();
            TLSPermission.checkAdminPermission();
     
            TLSAdministrative.acquireCollectionNameLock(CollectionName.ADAPTER_COLLECTION.getName());
            final Adapter adapter = Server.getAdapter(new AdapterName(adapterName));
            adapter.unDeployAdapter();
            
            if(Server.isPublisher()) {
                final AdapterRedoHeader redoHeader =
                    new AdapterRedoHeader(RedoConstants.ADAPTER_LEVEL, RedoConstants.UNDEPLOY_ADAPTER);
                redoHeader.setInternalEntryId
                    (new DocumentId(CollectionId.ADAPTER_COLLECTION, adapter.getId().getId()).toString());
                redoHeader.setAdapterId(adapter.getId().getId());
                RedoLogManager.getTransactionalRedoLogEntry().addEntryHeader(redoHeader);
                RedoLogManager.getTransactionalRedoLogEntry().setComplete();
            }
            

			// commit the transaction
			commitInternalTransaction();
            
			return true;
		} catch(AccessControlException exc) {
			logExceptionAndRollBack(new TLSAccessDeniedException(exc));
        } catch(TLException exc) {
            logExceptionAndRollBack(exc);
        } catch(Throwable exc) {
            rollbackInternalTransactionIfNotSuccessfullyCommitted();
            throw new RuntimeException("Unable to un-deploy adapter", exc);
        }
	
        return false;
    }
    /**
     * Method alterServerProperty does not change anything and always
     * reports success.
     * @param name the name of the property.
     * @param value the value for this property.
     */
    public static boolean alterServerProperty(
			String name,
			String value) {
		return true;
	}
    /**
     * setServerConfiguration will take a stream and act as a batch property
     * setter for the whole server.
     * @param cs InputStream with configuration data in XML format.
	 *	@return false if no stream is given, true otherwise.
     */
	public static synchronized boolean setServerConfiguration(
			InputStream cs) throws TLException {
        try {
            
            if(cs == null) {
                return false;
            }

            beginInternalTransaction();

            final ServerConfigurationObject config = new ServerConfigurationObject();
            config.update(cs);
            
            commitInternalTransaction();
            
            return true;
        } catch(TLException exc) {
            rollbackInternalTransactionIfNotSuccessfullyCommitted();
            throw exc;
        } catch(Throwable exc) {
            rollbackInternalTransactionIfNotSuccessfullyCommitted();
            throw new RuntimeException("Unable to set server configuration", exc);
        }
    }

    
    /**
     * <P>Abort a transaction.
     * @param  transactionId string identifying the transaction to abort.
     * @return true
     * @throws TLException if the transaction cannot be aborted
     */
    public static boolean abortTransaction(String transactionId) throws TLException 
    {
    	TLTransactionManager transactionManager = (TLTransactionManager) Server.getInstance().getTransactionManager();
        transactionManager.abortTransaction(transactionId);
    	return true;
    }
    
    /**
	 * Creates permissions for given uri entry and given groups.
	 * Only admin users are allowed to execute this method.
	 * @param context
	 * @param uri
	 * @param permissions new permissions that should be added
	 * @param groups existing groups
	 * @return true if everything worked fine
	 * @throws TLException if
	 * 	- the given uri doesn't address an existing Collection/Entry or PathAlias 
	 *  - if the given groups don't exist
	 *  - the user is no admin user
	 */
	public static boolean grantPermission(final QueryRuntime context, final String uri, final String[] permissions,
			final String[] groups) throws TLException {
		TLSAdministrative.getInstance().assertRequestBoundedInTransactionRequired();
        ReplicationImpl.assertIfSystemIsInReadOnlyState();
		checkAdminPermission();
		try {
			beginInternalTransaction();

			final Permissible permissible = lookupPermissible(context, uri);
			verifyPermissions(permissible, permissions, uri);
			verifyGroups(groups);
			permissible.grant(context, new TLSGrantList(permissions, groups));
            if(Server.isPublisher()) {
				final PermissionRedoHeader redoHeader =
					new PermissionRedoHeader(RedoConstants.PERMISSION_LEVEL, RedoConstants.PERMISSION_GRANT);
				redoHeader.setUri(uri);
				redoHeader.setPermissions(permissions);
				redoHeader.setGroups(groups);
				redoHeader.setInternalEntryId(uri);
				RedoLogManager.getTransactionalRedoLogEntry().addEntryHeader(redoHeader);
				RedoLogManager.getTransactionalRedoLogEntry().setComplete();
            }
			commitInternalTransaction();
			return true;
		} catch (final AccessControlException e) {
			rollbackInternalTransactionIfNotSuccessfullyCommitted();
			throw new TLSAccessDeniedException(e);
		} catch (final TLException e) {
			rollbackInternalTransactionIfNotSuccessfullyCommitted();
			throw e;
		} catch (final Throwable t) {
			rollbackInternalTransactionIfNotSuccessfullyCommitted();
            throw new RuntimeException("Unable to grant permission", t);
		}
	}

	static Integer setupAndSaveCollectionWithValidatingDocument( final QueryRuntime context,
                                                                 final Collection coll,
										                         final ValidationDocumentUri validatingDocument,
                                                                 final ValidationDocumentUriTypeType type,
                                                                 final Integer id,
										                         final ValidationDocument vd)
											                     throws TLException {
		assert null != validatingDocument
		       && validatingDocument.getContent().length() > 0;
		return setupAndSaveCollectionWithValidatingDocument( context,
                                                             coll,
		   										             Collections.singletonList(validatingDocument),
                                                             type,
                                                             id,
										                     vd,
										                     new ValidationDocumentCachingHandler(
											                    Collections.singletonList(validatingDocument)));
	}
    
	static Integer setupAndSaveCollectionWithValidatingDocument(final QueryRuntime runtime,
										                         final Collection coll,
	                                                             final List<ValidationDocumentUri> detailedValidationDocuments,
                                                                 final ValidationDocumentUriTypeType type,
                                                                 final Integer id,
										                         final ValidationDocument vd,
	                                                             final ValidationDocumentCachingHandler cacheHandler)
		                                                         throws TLException {
		assert null != detailedValidationDocuments && !detailedValidationDocuments.isEmpty();
        
        final BaseURIParserContextWrapper contextWrapper = new BaseURIParserContextWrapper(runtime);

        /* Extract base URI from the first validation document */
        if (false == detailedValidationDocuments.isEmpty()) {
            contextWrapper.extractBaseURI(detailedValidationDocuments.get(0).getContent());
        }
        int docid;
        if (id == null) {
            docid = coll.setValidation( detailedValidationDocuments
                                      , type
                                      , runtime.getBaseURI());
        } else {
            docid = coll.setValidation( detailedValidationDocuments
                                      , type
                                      , id.intValue()
                                      , runtime.getBaseURI());
        }
		coll.setValidationEnabled(true);
		if (cacheHandler.isCacheable()) {
			coll.setCompiledValidationDocument(
				new CompiledValidationDocumentCache(vd, docid, cacheHandler.getLastModified()),
	  		         docid);
		}
		coll.save(runtime);
		return new Integer(docid);
	}
    
	/**
	 * compile a single valida xml schema validation document
	 * @param context
	 * @param validatingDocument
	 * @return an XML-Schema validation document
	 * @throws XSDCompileException
	 */
	protected static ValidationDocument compileValidatingDocumentXSD(final QueryRuntime context,
                                                                     final ValidationDocumentUri
                                                                        validatingDocument)
		                                                             throws TLException {
        return compileValidatingDocumentXSD
               (context, Collections.singletonList(validatingDocument));
	}

	/**
	 * compile a list of XML-Schema validating documents
	 * @param uris the locations of the schema documents
	 * @return an XML-Schema validation document
	 * @throws XSDCompileException
	 */
	protected static ValidationDocument compileValidatingDocumentXSD(final QueryRuntime ctx,
	                                                                 final List<ValidationDocumentUri> uris)
	     throws TLException {
		ValidationDocument vd = null;
		int failing = 0;
    	SchemaCompiler compiler = null;

		try {
            
			BaseURIParserContextWrapper contextWrapper = new BaseURIParserContextWrapper(ctx);
            /* Extract base URI from the first schema document */
            if (false == uris.isEmpty()) {
				contextWrapper.extractBaseURI(uris.get(0).getContent());
			}
			compiler = new SchemaCompiler(contextWrapper);
			compiler.initialize(contextWrapper);
			final int length = uris.size();
			final UnsyncStringBuffer loc = new UnsyncStringBuffer();
            
			for (failing = 0; failing < length; ++failing) {
				loc.clear();
				loc.append(uris.get(failing).getContent());
				compiler.include(contextWrapper, loc, loc);
			}
			
			vd = compiler.compileAll();
            if (vd.containsErrors()) {

                /* Specific exception for schema compile errors */
                XSDCompileException xsdce = new XSDCompileException();
               
                UnsyncStringBuffer uriList = new UnsyncStringBuffer();
                for (int index = 0; index < length; index++) {
                    uriList.append(uris.get(index).getContent());
                    if (index != length-1) {
                        uriList.append(",");
                    }
                }
                xsdce.setArguments(uriList.toString());

				throw xsdce;
			}
            checkValidatingDocumentForPotentialRootElements(vd);
		} catch (XSDCompileException exc) {
			throw exc;
		} catch (Exception exc) {
            XSDCompileException xsdce = new XSDCompileException(exc);
            /* Add in the reported document failing */
            xsdce.setArguments(failing >= uris.size() ? "" : uris.get(failing).getContent());

			throw xsdce;
		} finally {
			if (null != compiler) {
				compiler.setComplete();
			}
		}
		return vd;
	}

    private static void checkValidatingDocumentForPotentialRootElements(final ValidationDocument vd) {
        if ((Server.isPublisher()||!ReplicationImpl.getInstance().isReplicationEnabled()) && !vd.getComponents(SchemaComponent.ELEMENT, true).hasNext()) {
            RequestStateManager.addWarningStatus(new SchemaContainsNoRootNodesWarning());
        }
    }

    
	/**
	 * compile a list of DTD validating documents
	 * @param uris the locations of the DTD documents
	 * @return a DTD validation document
	 * @throws DTDCompileException
	 */
	protected static ValidationDocument compileValidatingDocumentDTD(final QueryRuntime ctx,
	                                                                 final List<ValidationDocumentUri> uris)
                                                                 throws TLException {

		int failing = 0;
		ValidationDocument ret = null;
		try {
			BaseURIParserContextWrapper contextWrapper = new BaseURIParserContextWrapper(ctx);
            /* Extract base URI from the first DTD document */
            if (false == uris.isEmpty()) {
				contextWrapper.extractBaseURI(uris.get(0).getContent());
			}
			DTDCompiler compiler = new DTDCompiler(contextWrapper);
			failing = 0;
			final int length = uris.size();
			for (failing = 0; failing < length; ++failing) {
                final URI u = new URI(uris.get(failing).getContent());
                final InputStream stream = u.toURL().openStream();
				try {
					compiler.setStream(stream);
					ret = compiler.compile();
				} finally {
					if (null != stream) {
						stream.close();
					}
                }
			}
		} catch (Exception exc) {
            DTDCompileException dtdce = new DTDCompileException(exc);
            /* Add in the failing document */
            dtdce.setArguments(failing >= uris.size() ? "" : uris.get(failing).getContent());
			throw dtdce;
		}
		return ret;
	}

    
	/**
	 * Revokes permissions for given uri entry and given groups.
	 * @param context the executional context
	 * @param uri an uri which can be used to identify a permissible by way of {@linkplain PermissibleFactory}.
	 * @param permissions new permissions that should be revoked
	 * @param groups existing groups
	 * @return <code>true</code> if everything worked fine
	 * @throws TLException if
	 * 	- the given uri doesn't address an existing Collection/Entry or PathAlias 
	 *  - if the given groups don't exist
	 *  - the user is no admin user
	 */
	public static boolean revokePermission(final QueryRuntime context,
		final String uri,
		final String[] permissions,
		final String[] groups) throws TLException {
		TLSAdministrative.getInstance().assertRequestBoundedInTransactionRequired();
        ReplicationImpl.assertIfSystemIsInReadOnlyState();

		checkAdminPermission();
		try {
			beginInternalTransaction();
			final Permissible permissible = lookupPermissible(context, uri);
			verifyPermissions(permissible, permissions, uri);
			verifyGroups(groups);
			permissible.revoke(context, new TLSGrantList(permissions, groups));
            if(Server.isPublisher()) {
				final PermissionRedoHeader redoHeader =
					new PermissionRedoHeader(RedoConstants.PERMISSION_LEVEL, RedoConstants.PERMISSION_REVOKE);
				redoHeader.setUri(uri);
				redoHeader.setPermissions(permissions);
				redoHeader.setGroups(groups);
				redoHeader.setInternalEntryId(uri);
				RedoLogManager.getTransactionalRedoLogEntry().addEntryHeader(redoHeader);
				RedoLogManager.getTransactionalRedoLogEntry().setComplete();
            }
			commitInternalTransaction();
			return true;
		} catch (final AccessControlException e) {
			rollbackInternalTransactionIfNotSuccessfullyCommitted();
			throw new TLSAccessDeniedException(e);
		} catch (final TLException e) {
			rollbackInternalTransactionIfNotSuccessfullyCommitted();
			throw e;
		} catch (final Throwable t) {
			rollbackInternalTransactionIfNotSuccessfullyCommitted();
            throw new RuntimeException("Unable to revoke permission", t);
		}
	}

    
	/**
	 * Sets permissions for given uri entry and given group.
	 * @param context the executional context
	 * @param uri an uri which can be used to identify a permissible by way of {@linkplain PermissibleFactory}.
	 * @param permissions permissions that should be set
	 * @param group existing group
	 * @return <code>true</code> if everything worked fine
	 * @throws TLException if
	 * 	- the given uri doesn't address an existing Collection/Entry or PathAlias 
	 *  - if the given group don't exist
	 *  - the user is no admin user
	 */
	public static boolean setPermission(final QueryRuntime context,
		final String uri,
		final String[] permissions,
		final String group) throws TLException {
		assert null != uri;
		assert null != permissions;
		assert null != group;
		TLSAdministrative.getInstance().assertRequestBoundedInTransactionRequired();
        ReplicationImpl.assertIfSystemIsInReadOnlyState();
		checkAdminPermission();
		try {
			beginInternalTransaction();
			final Permissible permissible = lookupPermissible(context, uri);
			verifyPermissions(permissible, permissions, uri);
			verifyGroups(new String[] { group });
			permissible.set(context, new TLSGrantList(permissions, group));
            if(Server.isPublisher()) {
				final PermissionRedoHeader redoHeader =
					new PermissionRedoHeader(RedoConstants.PERMISSION_LEVEL, RedoConstants.PERMISSION_SET);
				redoHeader.setUri(uri);
				redoHeader.setPermissions(permissions);
				redoHeader.setGroups(new String[] { group });
				redoHeader.setInternalEntryId(uri);
				RedoLogManager.getTransactionalRedoLogEntry().addEntryHeader(redoHeader);
				RedoLogManager.getTransactionalRedoLogEntry().setComplete();
            }
			commitInternalTransaction();
			return true;
		} catch (final AccessControlException e) {
			rollbackInternalTransactionIfNotSuccessfullyCommitted();
			throw new TLSAccessDeniedException(e);
		} catch (final TLException e) {
			rollbackInternalTransactionIfNotSuccessfullyCommitted();
			throw e;
		} catch (final Throwable t) {
			rollbackInternalTransactionIfNotSuccessfullyCommitted();
            throw new RuntimeException("Unable to set permission", t);
		}
	}

    /**
     * Method clearLog clears the log file being sent as argument.
     * @param logName the name of the log which is to be cleared.
     */
    public static boolean clearLog(String logName) throws TLException {
        ReplicationImpl.assertIfSystemIsInReadOnlyState();
        try {
            LogManager.getInstance().clear(logName);
            return true;
        } catch(LogException exc) {
            throw new TLException(exc);
        } catch(ClassCastException exc) {
            throw new LogFileUnrecognizedException(logName);
        }
    }

    /**
     * enterSystemMode elevates the permissions of the user to which this session belongs for this thread.
     */
    public static void enterSystemMode() {
        RequestStateManager.getUserSession().enterSystemMode();
    }

    /**
     * returnToUserMode returns the permission set back to what the user of this session is allowed to.
     */
    public static void returnToUserMode() {
        RequestStateManager.getUserSession().returnToUserMode();
    }

	static RulesDataSource getDataSourceFromName(final Name dataSourceName)
	throws DataSourceException {
		assert null != dataSourceName;

		try {
			RulesDataSource ret = Server.getDatasource((DataSourceId)dataSourceName.getAssociatedId());
			if (null == ret) {
                DataSourceNotFoundException dsnfexc = new DataSourceNotFoundException();
                dsnfexc.setArguments(dataSourceName.getName());
				throw dsnfexc;
			}
			return ret;
		} catch (IdLookupException exc) {
            DataSourceNotExistException dsnexc = new DataSourceNotExistException(exc);
            dsnexc.setArguments(dataSourceName.getName());
			throw dsnexc;
		}
	}

	static CollectionStorageData unmarshallStorageData(final RulesDataSource ds,
	                                                   final InputStream csd)
		                                               throws CollectionException {
        assert null != ds;

		try {
			final CollectionStorageData ret;
			final Class csdClass = ds.getCollectionStorageClass();
            
			if (null != csd) {
				ret = (CollectionStorageData) Unmarshaller.unmarshal(csdClass,
	                    new InputStreamReader(csd));
			} else {
				ret = ds.getDefaultStorageData();
			}
			return ret;
		} catch (final Exception exc) {
            CollectionStorageDataMarshallerException csdme = new CollectionStorageDataMarshallerException(exc);
            csdme.setArguments(exc.getMessage());
			throw csdme;
		}
	}
	/**
	 * For a given URL-String return the InternalEntryId
	 * @param p_url URL from which the internal entry id has to be retrieved
	 * @return the appropriate internal entry id
	 */
	static InternalEntryId getCollectionInternalEntryId(String p_url) throws TLException {
		try {
			ExternalEntryId collId = new ExternalEntryId(TIGExternalURLFactory.create(p_url));
			return new InternalEntryId(collId);
		} catch (MalformedURLException mue) {
            QueryIOException exc = QueryIOException.malformedUri(mue, p_url);
			throw exc;
		}
	}

	/**
	 * Returns the new name of the collection.
	 * If no name is given withing the parameters, the old name will be used.
	 * @return name of collection
	 * @throws TLException
	 */
	static String getCollectionNewName(final String collName, final InternalEntryId collIID)
			throws TLException {
		final String newName;
		if (null == collName
			|| 1 > collName.length()) {
			newName = collIID.getCollectionId().getAssociatedName().getName();
		} else {
			newName = collName;
		}
		return newName;
	}

	static void beginInternalTransaction() throws TransactionSystemException {
		try {
            if(TLTransactionManager.NO_TRANSACTION.equals(
                getTransactionManager().getTransaction())) {

				getTransactionManager().beginInternal();
			}
        } catch(Exception exc) {
			throw new TransactionSystemException(exc);
		}
	}

	static void commitInternalTransaction()
		throws RollbackException,
			   HeuristicMixedException,
			   HeuristicRollbackException,
			   TransactionSystemException {
		try {
			getTransactionManager().commitInternal();
        } catch(final SystemException exc) {
			throw new TransactionSystemException(exc);
		}
	}

	static void rollbackInternalTransactionIfNotSuccessfullyCommitted()
		throws TransactionSystemException {
		try {
			if (!TLTransactionManager.NO_TRANSACTION.equals(
	                getTransactionManager().getTransaction())
	            && !getTransactionManager().rollbackInternal()) {

				// if the rollback back wasn't successful, we need to set the
				// status to 'marked rollback' so even nested transactions are
				// marked for rollback.
				getTransactionManager().setRollbackOnly();
            }
		} catch (final SystemException exc) {
			throw new TransactionSystemException(exc);
        } catch(final Throwable t) {
            throw new TransactionSystemException(t);
		}
	}

	static TLTransactionManager getTransactionManager() {
		return (TLTransactionManager)Server.getInstance().getTransactionManager();
	}

    static void checkForAdminDbAccess(String dbName) throws NameLookupException {
        Id adminDbId = Database.ADMIN_DATABASE_ID;
        if (adminDbId.getAssociatedName().getName().equals(dbName)) {
            TLSPermission.checkAdminPermission();
        }
    }

    public static LoggingConfig createLoggingConfigForUpdate(String dsName, String name, boolean enable, String level, String path, Integer fileSize, Integer fileCount) {
        LoggingConfig loggingService = new LoggingConfig();
        String fileName;
        if(name != null && name.length() > 0) {
            loggingService.setName(name);
            fileName = new StringBuffer(name).append(".log").toString();
        } else {
            loggingService.setName("datasourcedefaulttrace");
            fileName = "datasourcedefaulttrace.log";
        }
        
        if(path != null) {
            path = path.replace('\\', '/');
            String fullFileName = new StringBuffer(path).append('/').append(dsName).append('_').append(fileName).toString();
            loggingService.setFileName(fullFileName);
        }
        
        loggingService.setEnabled(enable);
        
        if(level != null) {
            loggingService.setLevel(LogLevel.valueOf(level));
        }
        if(fileSize != null) {
            loggingService.setMaxFileSize(new StringBuffer(fileSize.toString()).append("MB").toString());
        }
        
        if(fileCount != null) {
            loggingService.setMaxBackupIndex(fileCount.intValue());
        } else {
            loggingService.setMaxBackupIndex(Integer.MIN_VALUE);
        }
        
        return loggingService;        
    }
    
    static long acquireCollectionNameLock(final String name) throws TLException {
        final SynchronizationManager sm =
            Server.getInstance().getServerSynchronizationManager();
        final InternalEntryId iid = new InternalEntryId();
        iid.setCollectionId(CollectionId.COLLECTION_COLLECTION);

        return sm.acquireNameLock(
            iid,
            name,
            1,
            true,
            UpdateTimeoutConfiguration.getInstance().getAdministrativeActionTimeout());
    }

    static long acquireUserNameLock(final String name) throws TLException {
        final SynchronizationManager sm =
            Server.getInstance().getServerSynchronizationManager();
        final InternalEntryId iid = new InternalEntryId();
        iid.setCollectionId(CollectionId.USER_COLLECTION);
        
        return sm.acquireNameLock(iid, name, 1,
            true);
    }
    
    static long acquireDataSourceNameLock(final String name) throws TLException {
        final SynchronizationManager sm =
            Server.getInstance().getServerSynchronizationManager();
        final InternalEntryId iid = new InternalEntryId();
        iid.setCollectionId(CollectionId.DATASOURCE_COLLECTION);
        return sm.acquireNameLock(iid,
            name,
            1,
            true,
            UpdateTimeoutConfiguration.getInstance().getAdministrativeActionTimeout());
    }
    
    static long acquireDatabaseNameLock(final String name) throws TLException {
        final SynchronizationManager sm =
            Server.getInstance().getServerSynchronizationManager();
        final InternalEntryId iid = new InternalEntryId();
        iid.setCollectionId(CollectionId.DATABASE_COLLECTION);
        return sm.acquireNameLock(iid,
            name,
            1,
            true,
            UpdateTimeoutConfiguration.getInstance().getAdministrativeActionTimeout());
    }

    static long acquirePathAliasNameLock(final String name) throws TLException {
        final SynchronizationManager sm =
            Server.getInstance().getServerSynchronizationManager();
        final InternalEntryId iid = new InternalEntryId();
        iid.setCollectionId(CollectionId.PATHALIAS_COLLECTION);
        return sm.acquireNameLock(iid,
            name,
            1,
            true);
    }

    static long acquireGroupNameLock(final String name) throws TLException {
        final SynchronizationManager sm =
            Server.getInstance().getServerSynchronizationManager();
        final InternalEntryId iid = new InternalEntryId();
        iid.setCollectionId(CollectionId.GROUP_COLLECTION);
        return sm.acquireNameLock(iid,
            name,
            1,
            true);
    }


    /**
     * Returns an exclusive lock on an adapter.
     * 
     * @param documentId Document Id of the document that represents the adapter in question
     * @return an acquired lock on the adapter
     * @throws TLException if the lock cannot be acquired
     */
    static Lock acquireAdapterIdLock(final String documentId) throws TLException {
        final Lock lock = new ExclusiveDocumentLock(new DocumentId(CollectionId.ADAPTER_COLLECTION, documentId));
        lock.acquire();
        return lock;
    }

    /**
     * Returns an exclusive lock on a collection.
     * 
     * @param collectionId CollectionId for which a lock is requested
     * @return an acquired lock on the given collection id
     * @throws TLException if the lock cannot be acquired
     */
    static Lock acquireCollectionIdLock(final CollectionId collectionId) throws TLException {
        final Lock lock = new ExclusiveCollectionLock(collectionId);
        lock.acquire();
        return lock;
    }

    /**
     * Verifies that no transaction is currently active.
     * 
     * @throws TransactionSystemException when accessing the transaction manager failed.
     * @throws TransactionNotAllowedException when a transaction is active.
     */
    static void verifyNotInTransaction() throws TransactionSystemException, TransactionNotAllowedException {
        int status;
        try {
            status = getTransactionManager().getStatus();
        } catch (final SystemException exc) {
            throw new TransactionSystemException();
        }
        if (Status.STATUS_NO_TRANSACTION != status) {
            throw new TransactionNotAllowedException();
        }
    }

	/**
	 * Changing permissions on databases is only allowable for admin. Thus error on attempt to change update/delete 
	 * for any non-admin users.
	 */
	static void verifyAllowableDatabasePermissionsChangedRequest(final GrantList request) throws PermissionChangeNotAllowedException {
		if (null == request) return;
		for (final Grant grant : request.getGrant()) {
			if (null == grant.getGroup()) {
                continue;
            }
            final TLSPermissionConstant perm = grant.getPermission();
            if (TLSPermissionConstant.DATABASE_UPDATE_PERMISSION != perm
                && TLSPermissionConstant.DATABASE_DELETE_PERMISSION != perm) {
                continue;
            }

            final List groups = Arrays.asList(grant.getGroup());
			if ((1 == groups.size() && false == "admin".equals(groups.get(0)))
				|| 1 < groups.size()) {
				final PermissionChangeNotAllowedException pcnaexc = new PermissionChangeNotAllowedException();
                pcnaexc.setArguments(perm.getName());
				throw pcnaexc;
			}
		}
	}

	static void verifyValidUserId(final String id) throws UserException {
		if (null == id || 1 > id.length()) {
			throw new LoginNameRequiredOnUserCreationException();
		}
	}

	public void assertRequestBoundedInTransactionRequired() throws TLException {
        if (Server.isPublisher()
           && false == ((TLTransactionManager) Server.getInstance().getTransactionManager()).hasTransaction()) {
            throw new RequestBoundedInTransactionRequiredException();
        }
	}

	private static void checkAdminPermission() throws TLException {
		try {
			TLSPermission.checkAdminPermission();
		} catch (final AccessControlException e) {
			throw new TLSAccessDeniedException(e);
		}
	}

	private static Permissible lookupPermissible(final QueryRuntime context,
		final String uri) throws TLException {
		return PermissibleFactory.resolve(context, uri);
	}

	private static void verifyModifiedAdminUserHasActiveSession(final User toBeModified)
			throws UnableToModifyActiveAdminUserException, UserException {
		if (toBeModified.isMemberOfSecurityGroup("admin")) {
			final List sessions = ActiveAdminSessionList.getAdminListInstance().getSessionsBelongingToUser(toBeModified);
			if ((null != sessions) && (false == sessions.isEmpty())) {
				final UnableToModifyActiveAdminUserException utmaaue = new UnableToModifyActiveAdminUserException();
                utmaaue.setArguments(toBeModified.getLoginName());
				throw utmaaue;
			}
		}	
	}
	
	private static void verifyPermissions(final Permissible permissible, final String[] permissions, final String uri) throws TLException {
		for (int i = 0; i < permissions.length; i++) {
			if (!permissible.isRelevant(TLSPermissionConstant.verifyExists(permissions[i]))) {
				throw new PermissionIllegalOnObjectException(permissions[i], uri);
			}
		}
	}

	private static void verifyGroups(String[] groups) throws TLException {
		for (int i = 0; i < groups.length; i++) {
			GroupInstanceFactory.getGroup(groups[i]);
		}
	}

    private static void validateAdapterNameGiven(String an) throws NameCreationException, IdLookupException {
        final Name name = new AdapterName(an);
        name.getAssociatedId(); // side effect: if this id cannot be resolved, the excepion is thrown as expected!
    }

    /**
     * Check if the server (as determined by the license) can open an additional
     * resource.
     * @param adapter the adapter for which a datasource will be opened
     * @return true if another resource can be opened, false otherwise
     */
    private static boolean validateAdapterResourceLimitation(final Adapter adapter) {
        final LicenseManager lm = LicenseManager.getInstance();
        final int licensedLimit = lm.getResourceLimit();
        if (licensedLimit == -1) { // unlimited resources allowed
            return true;
        }
        final int currentLimit = ((AdapterImpl)adapter).getAssociatedDataSourceCount();
        return (licensedLimit > currentLimit);
    }
}
