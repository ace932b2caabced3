package com.drabenix.server.security.jaas;

import com.drabenix.error.server.UserException;
import com.drabenix.server.common.RequestStateManager;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.dataobjects.GroupMembership;
import com.drabenix.server.security.jaas.principal.ExternalCredentialIdPrincipal;
import com.drabenix.server.security.jaas.principal.ExternalGroupPrincipal;
import com.drabenix.server.security.jaas.principal.ExternalIdentityPrincipal;
import com.drabenix.server.security.jaas.principal.ExternalSessionIdPrincipal;
import com.drabenix.server.session.Session;
import com.drabenix.server.session.SessionFactory;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

/**
 * This LoginModule is a standard JAAS implementation.
 *
 * The username and password are obtained in <code>login()</code> through
 * the configured <code>CallbackHandler</code>.
 *
 */
public class TLSJaasDefaultLoginModule implements LoginModule {
    
    // initial state
    private Subject m_subject;
    
    private CallbackHandler m_callbackHandler;
    
    private Map<?,?> m_sharedState;
    
    private Map<?,?> m_options;
    
    // configurable options
    private boolean m_debug;
    
    // the authentication status
    private boolean m_logSucceeded;
    
    private boolean m_commitSucceeded;
    
    // String-based authentication
    private String m_username;
    
    private String m_password;
    
    /**
     * This method is called if the LoginContext's overall authentication
     * failed (since the relevant REQUIRED, REQUISITE, SUFFICIENT and
     * OPTIONAL LoginModules did not succeed).
     * If this LoginModule's own login or commit succeeded, then the
     * implementation removes the <code>Principal</code>s and
     * <code>Credential</code>s it created from the given <code>Subject</code>
     * and clears its state.
     */
    @Override
    public boolean abort() throws LoginException {
        if (m_debug) {
            TraceLogMessage.info(
              TLSJaasDefaultLoginModule.class.getName() +
              ".abort(): logon aborting.");
            
        }
        // clean out state
        if (m_logSucceeded || m_commitSucceeded) {
            // Only state from a successful login or commit is removed; login itself never adds
            // anything to the subject.
            cleanup();
        }
        return true;
    }
    
    /**
     * This method is called if the LoginContext's overall authentication
     * succeeded (the relevant REQUIRED, REQUISITE, SUFFICIENT and
     * OPTIONAL LoginModules succeeded).
     * If this LoginModule's own authentication attempt
     * succeeded (checked by retrieving the private state saved by the
     * <code>login</code> method), then this method associates
     * relevant <code>Principal</code>s and
     * <code>Credential</code>s with the <code>Subject</code>
     * located in the <code>LoginModule</code>.
     */
    @Override
    public boolean commit() throws LoginException {
        // Reads back the user session that authenticate() stored through
        // RequestStateManager.setSession during login.
        if (m_logSucceeded) {
            RequestStateManager.getInstance();
            Session userSession = RequestStateManager.getUserSession();
            try {
                
                // assign group principals
                GroupMembership grpMembership =
                 userSession.getUser().getSecurityGroups();
                // A user with no groups gets no group principals but still receives the
                // credential, identity and session entries below.
                if (grpMembership.getGroupCount() > 0) {
                    String[] groups = grpMembership.getGroup();
                    for (int i = 0; i < groups.length; i++) {
                        m_subject.getPrincipals().add(
                          new ExternalGroupPrincipal(groups[i]));
                    }
                }
                
                // assign credential principals. This credentials can
                // be used to grant further permissions
                m_subject.getPrivateCredentials().add(
                 new ExternalCredentialIdPrincipal(m_password));
                m_subject.getPublicCredentials().add(
                 new ExternalIdentityPrincipal(m_username));
                // The session id is stored as the string form of its internal id, built with
                // String.valueOf.
                m_subject.getPublicCredentials().add(
                 new ExternalSessionIdPrincipal(
                 String.valueOf(userSession.getSessionId().getInternalId())));
                
                m_commitSucceeded = true;
            }
            catch (UserException e) {
                // Principals added before the failure stay on the subject; abort() removes them
                // through cleanup() because m_logSucceeded is still true.
                m_commitSucceeded = false;
                TraceLogMessage.error(
                 TLSJaasDefaultLoginModule.class.getName() +
                 ".commit():failed.");
                throw new LoginException(e.getMessage());
            }
        }
        
        // Without a successful login this returns false, so the LoginContext ignores this module
        // in the commit phase.
        return m_commitSucceeded;
    }
    
    /**
     * Initialize This <code>LoginModule</code>.
     */
    @Override
    public void initialize(Subject subject, CallbackHandler callbackHandler,
     Map sharedState, Map options) {
        
        m_subject = subject;
        m_callbackHandler = callbackHandler;
        m_sharedState = sharedState;
        m_options = options;
        
        // parse options
        m_debug = "true".equalsIgnoreCase(
         (String)m_options.get("debug"));
        // Debug is on only for the string "true" in any letter case; a missing option leaves it
        // off, and a non-String value fails the cast above.
        if (m_debug) {
            // only use TraceLogMessage here.
            TraceLogMessage.info(
              TLSJaasDefaultLoginModule.class.getName() +
              ".initialize(): debug is enable.");
            
        }
    }
    
    /**
     * Authenticate the user by prompting for a username and password. This
     * method also depends upon an authentication server that implements
     * necessary authentication.
     *
     * Two callbacks are handed to <code>m_callbackHandler</code> to obtain
     * username and password for authentication.
     */
    @Override
    public boolean login() throws LoginException {
        // get and authenticate username and password.
        Callback callbacks[] = new Callback[2];
        // NameCallback goes in slot 0 and PasswordCallback in slot 1; the casts below depend on
        // this order.
        callbacks[0] = new NameCallback("username");
        callbacks[1] = new PasswordCallback("password", false);
        
        // get username and password.
        try {
            m_callbackHandler.handle(callbacks);
            m_username = ((NameCallback)callbacks[0]).getName();
            
            // change from char[] to String for later use
            char[] tmpPassword = ((PasswordCallback)callbacks[1]).getPassword();
            // Copies the password into a String before clearPassword() wipes the callback's stored
            // password.
            m_password = new String(tmpPassword);
            ((PasswordCallback)callbacks[1]).clearPassword();
            
            if (m_debug) {
                TraceLogMessage.info(TLSJaasDefaultLoginModule.class.getName() +
                  ".login(): with username = "+m_username);
                
            }
        }
        catch (IOException ioe) {
            // I/O and unsupported-callback failures both surface as a plain LoginException
            // carrying the original exception text.
            TraceLogMessage.error(ioe);
            throw new LoginException(ioe.toString());
        }
        catch (UnsupportedCallbackException uce) {
            TraceLogMessage.error(uce);
            throw new LoginException(uce.toString());
        }
        
        // authenticate() catches every Throwable, so any session-creation failure ends up as the
        // FailedLoginException below.
        if (authenticate()) {
            // the end-user will be authenticated succesfully.
            m_logSucceeded = true;
            if (m_debug) {
                TraceLogMessage.debug(
                 TLSJaasDefaultLoginModule.class.getName() +
                 ".login():authentication successful.");
                
            }
        }
        else {
            m_logSucceeded = false;
            TraceLogMessage.error(TLSJaasDefaultLoginModule.class.getName() +
              ".login():authentication failed.");
            // Failure is reported by throwing, never by returning false; the return below is
            // reached only with m_logSucceeded true.
            throw new FailedLoginException(
              "Incorrect user and/or password given.");
            
        }
        
        return m_logSucceeded;
    }
    
    /**
     * This method is a part of the last phase of authentication along with
     * <code>commit</code>. The <code>Principal</code>s and
     * <code>Credential</code>s added by this module are removed from the
     * given subject.
     */
    @Override
    public boolean logout() throws LoginException {
        if (m_debug) {
            TraceLogMessage.debug(TLSJaasDefaultLoginModule.class.getName() +
              ".logOut(): begin log out");
            
        }
        // Unlike abort(), logout cleans up unconditionally, even if login or commit never
        // succeeded.
        cleanup();
        return true;
    }
    
    /*****************************************************************************
     * PRIVATE METHODS
     ****************************************************************************/

    /**
     * Creates a user session for the current credentials and registers it
     * with the request state; returns false if that fails.
     */
    private boolean authenticate() {
        boolean authenticate = true;
        try {
            Session clientSession =
             SessionFactory.createUserSession(
             m_username, m_password);
            
            // The new session is registered before login returns so that commit() can read it
            // back.
            RequestStateManager.getInstance();
            RequestStateManager.setSession(clientSession);
        }
        catch (java.lang.Throwable t) {
            // Catching Throwable turns Errors as well as exceptions into a false result; only the
            // message is logged.
            authenticate = false;
            TraceLogMessage.error(t.getMessage());
        }
        return authenticate;
    }
    
    /**
     * Removes the principals and credentials of this login session from the
     * subject and clears the module state.
     */
    private void cleanup() {
        // remove all previous group principals
        Set groupSet = m_subject.getPrincipals(
          ExternalGroupPrincipal.class);
        // Removal is by type, so every ExternalGroupPrincipal on the subject goes, including ones
        // this module instance did not add.
        m_subject.getPrincipals().removeAll(groupSet);
        
        // remove all previous authentication information
        Set credentialSet = m_subject.getPrivateCredentials(
          ExternalCredentialIdPrincipal.class);
        m_subject.getPrivateCredentials().removeAll(credentialSet);
        Set sessionSet = m_subject.getPublicCredentials(
          ExternalSessionIdPrincipal.class);
        m_subject.getPublicCredentials().removeAll(sessionSet);
        Set identitySet = m_subject.getPublicCredentials(
          ExternalIdentityPrincipal.class);
        m_subject.getPublicCredentials().removeAll(identitySet);
        
        // clean out all initial state without further use
        m_sharedState.clear();
        // The options belong to the login configuration, which hands them in unmodifiable: only
        // this module's reference to them is dropped.
        m_options = null;
        
        // clean out username-password
        m_username = null;
        m_password = null;
        
        // clean out status information
        m_logSucceeded = false;
        // After this, commit() returns false until a new successful login.
        m_commitSucceeded = false;
    }
}
