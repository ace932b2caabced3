/*
 * Represents the single shared anonymous user, whose descriptor is filled once from a fixed
 * property set when the class is first used and never changes afterwards. Each setter, lock,
 * delete and write operation throws UnsupportedOperationException. The only data-producing
 * operation, storeAll, marshals that fixed descriptor as XML into an output sequence through an
 * asynchronously running writer filter. Authentication succeeds only for a missing or zero-length
 * password, and the internal id is fixed at 0.
 */
package com.drabenix.server.user;

import com.drabenix.error.server.InvalidLoginOrPasswordException;
import com.drabenix.error.server.UserDescriptorReadException;
import com.drabenix.error.server.UserException;
import com.drabenix.error.server.WriteableUserException;
import com.drabenix.server.database.filters.PipeOutputStream;
import com.drabenix.server.dataobjects.GroupMembership;
import com.drabenix.server.dataobjects.Password;
import com.drabenix.server.dataobjects.PersonalInformation;
import com.drabenix.server.io.NodeOutputSequenceBridge;
import com.drabenix.server.io.WriterFilter;
import com.drabenix.util.io.IO;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;

import java.io.OutputStreamWriter;
import java.util.Properties;
import java.util.StringTokenizer;

import org.exolab.castor.xml.Marshaller;

public class AnonymousUserState extends AbstractUserState {

    /**
     * Keys into the Properties object built by retrieveConfigurationForAnonymousUsers; the same
     * constants are used to write and to read each value, so they must stay paired.
     */
    private static final String LOGIN_NAME_PROPERTY = "LoginName";
    private static final String DESCRIPTION_PROPERTY = "Description";
    private static final String GROUP_MEMBERSHIP_PROPERTY = "Groups";
    private static final String LOCALE_PROPERTY = "Locale";

    /**
     * Built eagerly during class initialisation, so the descriptor population in the constructor
     * runs once, and every caller of getInstance receives this same object.
     */
    private static final AnonymousUserState ANONYMOUS_USER = new AnonymousUserState();


    private AnonymousUserState() {
        // No User is passed as the referencing user, because this one state instance is shared by
        // every anonymous User rather than owned by one of them.
        super(null);
        populateUserDescriptorFromConfigurationProperties(retrieveConfigurationForAnonymousUsers());
    }

    /**
     * Returns the shared constant from User rather than the login stored in the descriptor; both
     * currently read "anonymous", but only this return value is seen through the state API.
     */
    public String getLoginName() {
        return User.ANONYMOUS_USER;
    }

    public static AnonymousUserState getInstance() {
        return ANONYMOUS_USER;
    }

    /**
     * A null or zero-length password is accepted silently; any password with at least one
     * character is rejected as invalid credentials.
     */
    public void authenticate(String password) throws UserException {
        if (password != null && password.length() != 0) {
            throw new InvalidLoginOrPasswordException();
        }
    }

    // ******************* Unsupported methods **********************************************

    public void setSecurityGroups(GroupMembership parserSecurityGroups) throws UserException {
        throw new UnsupportedOperationException("Data cannot be modified on anonymous users.");
    }

    public void setPersonalInformation(PersonalInformation personalInformation) {
        throw new UnsupportedOperationException("Data cannot be modified on anonymous users.");
    }

    public void setPassword(Password n_password) {
        throw new UnsupportedOperationException("Data cannot be modified on anonymous users.");
    }

    public void setLoginName(String parserLoginName) {
        throw new UnsupportedOperationException("Data cannot be modified on anonymous users.");
    }

    public void addSecurityGroup(String groupName) {
        throw new UnsupportedOperationException("Data cannot be modified on anonymous users.");
    }

    // ******************* Unsupported methods **********************************************

    public void setLocale(String locale) {
        throw new UnsupportedOperationException("Data cannot be modified on anonymous users.");
    }

    public void lockOut() {
        throw new UnsupportedOperationException("Data cannot be modified on anonymous users.");
    }

    public void unlockOut() {
        throw new UnsupportedOperationException("Data cannot be modified on anonymous users.");
    }

    //******************** Unsupported Methods
    public void removeSecurityGroup(String groupName) throws UserException {
        throw new UnsupportedOperationException("Data cannot be modified on anonymous users.");
    }

    public void writeUser() throws WriteableUserException {
        throw new UnsupportedOperationException("Data cannot be modified on anonymous users.");
    }

    /**
     * Starts the writer filter on its own thread first, then feeds it the descriptor through its
     * pipe, so the marshalling below produces the filter's input while the filter pushes nodes
     * into outputSequence.
     */
    public void storeAll(QueryRuntime queryRuntime, OutputSequence outputSequence) throws UserException {
        PipeOutputStream pipeOutputStream = null;

        try {
            WriterFilter outputStreamWriterFilter = new WriterFilter(queryRuntime, new NodeOutputSequenceBridge(outputSequence));
            outputStreamWriterFilter.runAsynchronous();
            pipeOutputStream = outputStreamWriterFilter.getPipeOutputStream();

            // The writer encodes the marshalled XML as UTF-16 before it enters the pipe.
            Marshaller marshaller = new Marshaller(new OutputStreamWriter(pipeOutputStream, "UTF-16"));
            // Marshals a fragment rather than a full document, so Castor omits the XML
            // declaration.
            marshaller.setMarshalAsDocument(false);
            marshaller.marshal(m_userData);

        } catch (Exception e) {
            UserDescriptorReadException userEx = new UserDescriptorReadException(e);
            userEx.setArguments(getLoginName());
            throw userEx;
        } finally {
            // Closes the pipe on both the success and failure paths.
            IO.close(pipeOutputStream);
        }
    }

    public void deleteUser(QueryRuntime queryRuntime) throws UserException {
        throw new UnsupportedOperationException("Data cannot be modified on anonymous users.");
    }

    /**
     * Matches User.ANONYMOUS_INTERNAL_ID; the anonymous user never draws an id from
     * User.getNextInternalId.
     */
    public int getInternalId() {
        return 0;
    }

    /**
     * Intentionally ignores the id, so the anonymous internal id stays 0.
     */
    public void setInternalId(int id) {

    }

    //*********** Implemented methods *****************************

    private static Properties retrieveConfigurationForAnonymousUsers() {
        Properties properties = new Properties();

        properties.setProperty(LOGIN_NAME_PROPERTY, "anonymous");
        properties.setProperty(DESCRIPTION_PROPERTY, "Anonymous user");
        properties.setProperty(GROUP_MEMBERSHIP_PROPERTY, "default");
        properties.setProperty(LOCALE_PROPERTY, "en-US");

        return properties;
    }

    private void populateUserDescriptorFromConfigurationProperties(Properties properties) {
        m_userData.setLogin(properties.getProperty(LOGIN_NAME_PROPERTY));

        Password password = new Password();
        password.setContent("");

        m_userData.setPassword(password);
        m_userData.setDescription(properties.getProperty(DESCRIPTION_PROPERTY));
        m_userData.setLocale(properties.getProperty(LOCALE_PROPERTY));

        PersonalInformation pi = new PersonalInformation();
        pi.setName("Anonymous User");
        m_userData.setPersonalInformation(pi);

        GroupMembership groupMembership = new GroupMembership();
        // The groups value is split on whitespace, so "default" yields one group named default; a
        // value such as "default guests" would yield two groups.
        StringTokenizer st = new StringTokenizer(properties.getProperty(GROUP_MEMBERSHIP_PROPERTY));
        while (st.hasMoreTokens()) {
            groupMembership.addGroup(st.nextToken());
        }
        m_userData.setGroupMembership(groupMembership);
    }

}
