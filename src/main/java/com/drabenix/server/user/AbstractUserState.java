/*
 * Keeps one user's descriptor and its entry id, and stores the descriptor through a URL
 * connection. Setters for the login name and groups first run stored-procedure queries: a login
 * name already in use is rejected, and so is any group that does not exist. A user starts unsaved.
 * writeUser inserts the descriptor, records the returned entry id and clears the unsaved flag, so
 * that later writes update it. Reads and deletes open the user's file in the user collection,
 * which is looked up in system mode, and close it again.
 */
package com.drabenix.server.user;

import com.drabenix.error.TLException;
import com.drabenix.error.server.CollectionException;
import com.drabenix.error.server.DuplicateLoginNameException;
import com.drabenix.error.server.EntryIdException;
import com.drabenix.error.server.IdCreationException;
import com.drabenix.error.server.InvalidDefaultDatabaseException;
import com.drabenix.error.server.InvalidLoginOrPasswordException;
import com.drabenix.error.server.NonexistentGroupAddedToUserException;
import com.drabenix.error.server.RemoveDefaultGroupFromUserException;
import com.drabenix.error.server.UserDescriptorDeleteException;
import com.drabenix.error.server.UserDescriptorReadException;
import com.drabenix.error.server.UserDescriptorWriteException;
import com.drabenix.error.server.UserException;
import com.drabenix.error.server.UserLockedOutException;
import com.drabenix.error.server.UserLookupException;
import com.drabenix.error.server.WriteUserFailedException;
import com.drabenix.error.server.WriteUserFailedMarshalException;
import com.drabenix.error.server.WriteUserFailedValidationException;
import com.drabenix.error.server.WriteableUserException;
import com.drabenix.server.Server;
import com.drabenix.server.collections.Collection;
import com.drabenix.server.collections.CollectionInstanceFactory;
import com.drabenix.server.common.RequestStateManager;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.dataobjects.GroupMembership;
import com.drabenix.server.dataobjects.Password;
import com.drabenix.server.dataobjects.PersonalInformation;
import com.drabenix.server.dataobjects.UserDescriptor;
import com.drabenix.server.datasources.DataSourceFile;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.entryid.TIGInternalURLFactory;
import com.drabenix.server.entryid.TigURLConnection;
import com.drabenix.server.names.CollectionId;
import com.drabenix.server.names.Id;
import com.drabenix.server.names.UserId;
import com.drabenix.server.query.resultsets.DocumentIdStringResultSet;
import com.drabenix.server.query.storedprocedures.DetermineGroupEntryIdProcedure;
import com.drabenix.server.query.storedprocedures.DetermineUserEntryIdProcedure;
import com.drabenix.server.security.EncryptionHelper;
import com.drabenix.server.xquery.ServerRuntime;
import com.drabenix.util.io.IO;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.InputUtility;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.ValidationException;

public abstract class AbstractUserState implements UserState
{
    public String getLoginName()
    {
        return m_userData.getLogin();
    }

    /**
     * The duplicate check runs before the assignment, so a rejected name leaves the stored login
     * unchanged. Setting the current name again passes without a query.
     */
    public void setLoginName( String loginName ) throws UserException
    {
    	verifyLoginNameNotDuplicate( loginName );
        m_userData.setLogin( loginName );
    }
    
    public GroupMembership getSecurityGroups()
    {
    	return m_userData.getGroupMembership();
    }
    
    /**
     * A "default" group is added to the caller's own membership object if it is missing. Every
     * group is then verified before the membership replaces the current one, so a missing group
     * leaves the old membership in place.
     */
    public void setSecurityGroups( GroupMembership securityGroups ) throws UserException
    {
        if (!containsSecurityGroup(securityGroups, "default"))
        	securityGroups.addGroup("default");
        
        verifyAllGroupsExist( securityGroups );
        m_userData.setGroupMembership( securityGroups );
    }
    
    /**
     * A group that is already present returns early, so duplicates are never added and no lookup
     * query runs. A null membership is replaced by an empty one before the group is added.
     */
    public void addSecurityGroup(String newGroup) throws UserException
    {
        if (containsSecurityGroup(m_userData.getGroupMembership(), newGroup))
            return;
        
        if(m_userData.getGroupMembership() == null)
        	m_userData.setGroupMembership(new GroupMembership());
        
        verifyGroupExists( newGroup );
        m_userData.getGroupMembership().addGroup(newGroup);
    }
    
    public boolean isMemberOfSecurityGroup(String securityGroup)
    {
    	return containsSecurityGroup(m_userData.getGroupMembership(), securityGroup);
    }
        
    public String getTimezone() throws UserException
    {
    	return m_userData.getTimeZone();
    }
    
    public void setTimezone( String timezone ) throws UserException
    {
    	m_userData.setTimeZone( timezone );
    }
    
    public String getLocale()
    {
    	return m_userData.getLocale();
    }
    
    public void setLocale( String locale )
    {
    	m_userData.setLocale( locale );
    }
    
    public PersonalInformation getPersonalInformation()
    {
    	return m_userData.getPersonalInformation();
    }
    
    public void setPersonalInformation( PersonalInformation personalInformation )
    {
    	m_userData.setPersonalInformation( personalInformation );
    }
    
    public boolean isLockedOut()
    {
        return m_userData.getLockedByAdministrator();
    }
    
    public void lockOut() throws UserException
    {
    	m_userData.setLockedByAdministrator( true );
    }
    
    public void unlockOut()
    {
    	m_userData.setLockedByAdministrator( false );
    }
    
    public void setPassword(Password password)
    {
    	m_userData.setPassword(password);
    }
    
    public String getPassword()
    {
    	return m_userData.getPassword().getContent();
    }
    
    public boolean hasDefaultDatabase()
    {
    	// Only a non-null, non-empty string counts. getDefaultDatabase below treats only null as
    	// absent, so an empty string still reaches the InternalEntryId constructor.
    	return m_userData.getDefaultDatabase() != null && m_userData.getDefaultDatabase().length() > 0;
    }
    
    public InternalEntryId getDefaultDatabase() throws UserException
    {
        try
        {
            if (m_userData.getDefaultDatabase() == null)
                return null;
            
            return new InternalEntryId( m_userData.getDefaultDatabase() );
        }
        catch (MalformedURLException e)
        {
            // With assertions enabled, the assert fails first. Without them, the malformed value
            // is reported as an unchecked RuntimeException instead of a UserException.
            assert false: "Malformed URI somehow was set on user's default-database.";
            throw new RuntimeException( "Malformed URI somehow was set on user's default-database.", e );
        }
        catch (EntryIdException e)
        {
        	// An unusable entry id is reported as InvalidDefaultDatabaseException, with the raw
        	// stored string as its argument.
        	InvalidDefaultDatabaseException exception = new InvalidDefaultDatabaseException(e);
        	exception.setArguments( m_userData.getDefaultDatabase() );
            throw exception;
        }
    }

    public void setDefaultDatabase( InternalEntryId defaultDatabase ) throws UserException
    {
        String defaultDatabaseString;
        
        // A database id equal to Id.NO_ID clears the default by storing null. Any other id is
        // stored in its URL string form, which getDefaultDatabase parses back.
        if (Id.NO_ID.equals( defaultDatabase.getDatabaseId() ))
        {
            defaultDatabaseString = null;
        }
        else
        {
            defaultDatabaseString = defaultDatabase.toUrl().toString();
        }
        
        m_userData.setDefaultDatabase( defaultDatabaseString );
        
    }
   
    /**
     * The stored password content is compared with the encrypted input. The lock-out flag is
     * checked only after a match, so a wrong password always gives
     * InvalidLoginOrPasswordException. A locked user sees UserLockedOutException only when the
     * password is right.
     */
    public void authenticate(String password) throws UserException
    {  
        assert password != null;
        
        if (EncryptionHelper.encrypt( password ).equals(  m_userData.getPassword().getContent() ))
        {
        	if(isLockedOut())
        		throw new UserLockedOutException();
        }
        else
            throw new InvalidLoginOrPasswordException();
    }
 
    public void removeSecurityGroup(String groupToBeRemoved) throws UserException
    {
        // The "default" group can never be removed. With a null membership the call does nothing.
        if ("default".equals(groupToBeRemoved))
            throw new RemoveDefaultGroupFromUserException();
        if (m_userData.getGroupMembership() != null)
        	m_userData.getGroupMembership().removeGroup( groupToBeRemoved );
    }

    /**
     * An existing user is written to its own entry URL as an UPDATE. A new user is written as an
     * INSERT, to the referencing user's document entry id when it has one, otherwise to the base
     * user URL. The entry id and saved state change only after the marshal and the closes succeed.
     * On any exception the user stays unsaved.
     */
    public void writeUser() throws WriteableUserException
    {   
        OutputStream outputStream = null;
        
        try
        {
            URL userInternalDocumentUrl;
            if (!m_isNewUnsavedUser)
            {
            	userInternalDocumentUrl = m_userEntryId.toUrl();
            }
            else
            {
                // Outside subscriber mode, a new user gets a newly generated internal id before
                // its first write. In subscriber mode the internal id already in the descriptor is
                // kept.
                if (!Server.isSubscriber())
                {
                    // Outside subscriber mode the user gets a newly generated internal id
                    setInternalId(User.getNextInternalId());
                }
                
                InternalEntryId myParentInternalEntryId = m_referencingUser.getDocumentIdEntryId();
                if (myParentInternalEntryId != null)
                {
                	userInternalDocumentUrl = myParentInternalEntryId.toUrl();
                }
                else
                {
                	userInternalDocumentUrl = TIGInternalURLFactory.create(USER_INTERNAL_URLSTRING);
                }
            }

            URLConnection connection = userInternalDocumentUrl.openConnection();
            // This property must be set before getOutputStream, because URLConnection refuses
            // request properties once it is connected.
            connection.setRequestProperty(TigURLConnection.REQUEST_OPERATION_KEY,
                    (m_isNewUnsavedUser) ? TigURLConnection.INSERT_OPERATION : TigURLConnection.UPDATE_OPERATION);
            outputStream = connection.getOutputStream();
            OutputStreamWriter writer = new OutputStreamWriter( outputStream );

            Marshaller marshaller = new Marshaller( writer );
            // The descriptor is marshalled as a fragment, without an XML document declaration.
            marshaller.setMarshalAsDocument( false );
            
            marshaller.marshal( m_userData );
            outputStream.close();
            writer.close();
            // For a new user the entry id comes from the parent's URL when there is one, otherwise
            // from the connection's URL after the insert. Clearing the flag makes the next
            // writeUser an update.
            if (m_isNewUnsavedUser)
            {
                InternalEntryId myParentInternalEntryId = m_referencingUser.getDocumentIdEntryId();
                if (myParentInternalEntryId != null)
                    initializeInternalEntryId( myParentInternalEntryId.toUrl() );
                else
                    initializeInternalEntryId( connection.getURL() );
                m_isNewUnsavedUser = false;
            }
            
        }
        catch (MarshalException e)
        {
            // Castor marshal and validation failures become write exceptions that carry only the
            // message. Anything else is logged as an error and wrapped whole. The finally block
            // closes the stream whatever happened.
            WriteUserFailedMarshalException myWriteUserFailedMarshalException = new WriteUserFailedMarshalException();
            myWriteUserFailedMarshalException.setArguments( e.getMessage() );
            throw myWriteUserFailedMarshalException;
        }
        catch (ValidationException e)
        {
        	WriteUserFailedValidationException myWriteUserFailedValidationException = new WriteUserFailedValidationException();
        	myWriteUserFailedValidationException.setArguments( e.getMessage() );
            throw myWriteUserFailedValidationException;
        }
        catch (Exception e)
        {
        	logExceptionAsError(e);
            throw new WriteUserFailedException(e);
        }
        finally
        {
            IO.close(outputStream);
        }
    }

    private void initializeInternalEntryId( URL userInternalDocumentUrl ) throws EntryIdException, IdCreationException
    {
        // The entry id is parsed from the URL. Its document id is then rebuilt as a UserId from
        // the same id string, so it is typed as a user id.
        m_userEntryId = new InternalEntryId( userInternalDocumentUrl );
        m_userEntryId.setDocumentId( new UserId( m_userEntryId.getDocumentId().getId() ) );
    }

    public void deleteUser(QueryRuntime location) throws UserException
    {
    	// An unsaved user has no stored file, so this returns without opening anything.
    	if (m_isNewUnsavedUser)
    		return; // User was never written to disk anyway

    	DataSourceFile dataSourceFile = null;
    	try
		{
			dataSourceFile = CollectionInstanceFactory.getCollection(m_userEntryId.getCollectionId()).openFile(location, m_userEntryId.getDocumentId());
			dataSourceFile.delete(location);
		} 
    	catch (TLException e)
		{
    		UserDescriptorDeleteException myUserDescriptorDeleteException = new UserDescriptorDeleteException(e);
    		myUserDescriptorDeleteException.setArguments( getLoginName() );
			throw myUserDescriptorDeleteException;
		}
    	finally
    	{
    		// The file is closed whenever it was opened, after a successful delete or after a
    		// failed one.
    		if (dataSourceFile != null)
    		{
    			dataSourceFile.close(location);
    		}
    	}
    }
    
    public int getInternalId()
    {
    	return m_userData.getInternalId();
    }

    public void setInternalId( int internalId )
    {
    	m_userData.setInternalId( internalId );
    }
    
    public InternalEntryId getInternalEntryId()
    {
        return m_userEntryId;
    }

    /**
     * On success the opened file is left open, because the returned sequence reads from it;
     * nothing here closes it. Only if query fails after the open is the file closed here. If
     * openFile itself fails, dataSource is still null and there is nothing to close.
     */
    public InputSequence getInputSequenceForRead(QueryRuntime location) throws TLException
    {   
        Collection parentCollection = getParentCollection();
        DataSourceFile dataSource = null;
        boolean exceptionRaisedDuringInit = false;
        try
        {   
            dataSource = parentCollection.openFile(location, m_userEntryId.getDocumentId());
            return dataSource.query(location);     
        }
        catch(TLException e)
        {
        	exceptionRaisedDuringInit = true;
        	UserDescriptorReadException myUserDescriptorReadException = new UserDescriptorReadException(e);
        	myUserDescriptorReadException.setArguments( getLoginName() );
        	throw myUserDescriptorReadException;
        }
        finally
        {
            if (exceptionRaisedDuringInit && dataSource != null)
            {
                dataSource.close( location );
            }
        }
    }
    
    /**
     * System mode is entered only for the collection lookup. The finally block returns to user
     * mode even when the lookup throws.
     */
    private static Collection getParentCollection() throws CollectionException
    {
        try
        {
            // The user collection is looked up in system mode
            RequestStateManager.getUserSession().enterSystemMode();
            return CollectionInstanceFactory.getCollection(CollectionId.USER_COLLECTION);
        }
        finally
        {
            RequestStateManager.getUserSession().returnToUserMode();
        }
    }

    /**
     * Copies the stored descriptor into outputSequence. A TLException from reading or copying is
     * wrapped as UserDescriptorWriteException, with the login name as its argument.
     */
    public void storeAll(QueryRuntime location, OutputSequence outputSequence) throws UserException
    {
        try
        {	
            InputSequence source = getInputSequenceForRead(location);
            InputUtility.read(source, outputSequence );
        }
        catch (TLException e)
        {
            UserDescriptorWriteException myUserDescriptorWriteException = new UserDescriptorWriteException(e);
            myUserDescriptorWriteException.setArguments( getLoginName() );
            throw myUserDescriptorWriteException;
        }
    }

    protected void verifyLoginNameNotDuplicate(String loginToVerify) throws UserException
	{	
		// If the candidate equals the user's current login, the method returns without a query, so
		// a user is never counted as a duplicate of itself.
		if (getLoginName() != null && getLoginName().equals(loginToVerify))
			return;
			
        try
        {
            DetermineUserEntryIdProcedure query = new DetermineUserEntryIdProcedure(loginToVerify);
            DocumentIdStringResultSet documentIds = new DocumentIdStringResultSet();
            
            query.execute(ServerRuntime.getInstance(), documentIds);
    
            // Any matching document id means another user already holds this login name.
            if (!documentIds.getResults().isEmpty())
            {
            	DuplicateLoginNameException myDuplicateLoginNameException = new DuplicateLoginNameException();
            	myDuplicateLoginNameException.setArguments( loginToVerify );
                throw myDuplicateLoginNameException;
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
     * Groups are checked in array order. The first missing group throws, and any later groups go
     * unchecked. An empty array passes.
     */
    protected static void verifyAllGroupsExist(GroupMembership securityGroups) throws UserException
    {
        String[] allGroups = securityGroups.getGroup();
        for(int i = 0; i < allGroups.length; i++)
        {
        	verifyGroupExists(allGroups[i]);
        }
    }
    protected static void verifyGroupExists(String groupToVerify) throws UserException
    {
        try
        {
            DetermineGroupEntryIdProcedure query = new DetermineGroupEntryIdProcedure(groupToVerify);
            DocumentIdStringResultSet documentIds = new DocumentIdStringResultSet();
            
            query.execute(ServerRuntime.getInstance(), documentIds);
    
            // No matching document ids means no such group exists.
            if (documentIds.getResults().isEmpty())
            {
                NonexistentGroupAddedToUserException myNonexistentGroupAddedToUserException = new NonexistentGroupAddedToUserException();
                myNonexistentGroupAddedToUserException.setArguments( groupToVerify );
                throw myNonexistentGroupAddedToUserException;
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
     *  Verify if a particular group is present in the group membership for
     *  the user. 
     */
    protected static boolean containsSecurityGroup(GroupMembership securityGroups, String groupToVerify)
    {
    	if(securityGroups == null)
    		return false;
    	
    	// Matching uses case-sensitive String.equals against each name. A null membership contains
    	// nothing.
    	String[] allGroups = securityGroups.getGroup();
        for(int i = 0; i < allGroups.length; i++)
        {
            if (allGroups[i].equals(groupToVerify))
                return true;
        }
        return false;
    }
    
    /**
     * Builds a new GroupMembership holding the same group names in the same order.
     */
    protected static GroupMembership copyGroupMembership(GroupMembership securityGroups)
    {
    	GroupMembership newMembership = new GroupMembership();
    	for(int i = 0; i < securityGroups.getGroup().length; i++)
    	{
    		newMembership.addGroup(securityGroups.getGroup(i));
    	}
    	
    	return newMembership;
    }
    
    
    protected static void logExceptionAsWarning(Exception e)
    {
    	TraceLogMessage.warn( e );
    }

    protected static void logExceptionAsError(Exception e)
    {
        TraceLogMessage.error( e );
    }
    
    /**
     * True once writeUser has succeeded, or when the state was built from a stored descriptor with
     * a non-null entry id.
     */
    public boolean hasBeenWritten()
    {
        return ! m_isNewUnsavedUser;
    }
    
    /**
     * Setting this to true makes the next writeUser an INSERT, and makes deleteUser do nothing.
     */
    public void setIsNewUser( boolean isNewUser )
    {
        this.m_isNewUnsavedUser = isNewUser;
    }
    
    
    
    protected AbstractUserState(User referencingUser)
	{
		this(referencingUser, null);
	}
    
    /**
     * Starts a fresh descriptor: not locked, with a membership holding only "default". It is
     * always flagged unsaved, even when an entry id is given.
     */
    protected AbstractUserState(User referencingUser, InternalEntryId entryId)
	{
        m_referencingUser = referencingUser;
		m_isNewUnsavedUser = true;
		m_userData = new UserDescriptor();
		m_userData.setLockedByAdministrator( false );
		GroupMembership newGroupMembership = new GroupMembership();
		newGroupMembership.addGroup("default");
		m_userData.setGroupMembership(newGroupMembership);
        m_userEntryId = entryId;
	}
    
    /**
     * The loaded descriptor is used as given. The state is unsaved only when entryId is null;
     * otherwise the flag keeps its default of false.
     */
    protected AbstractUserState(User referencingUser, UserDescriptor userData, InternalEntryId entryId)
    {
        this.m_referencingUser = referencingUser;
        this.m_userData = userData;
        this.m_userEntryId = entryId;
        if (this.m_userEntryId == null)
        {
            m_isNewUnsavedUser = true;
        }
    }
    
    /**
     * m_referencingUser is the User whose state this is. m_userEntryId stays null for a new user
     * until its first successful writeUser.
     */
    protected User m_referencingUser;
	protected UserDescriptor m_userData;
    protected InternalEntryId m_userEntryId;
    protected boolean m_isNewUnsavedUser;



//Constants
protected static String USER_INTERNAL_URLSTRING = "tiginternal:///admin/user";

}
