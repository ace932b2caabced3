package com.drabenix.server.security.jaas;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * This <code>CallbackHandler</code> collects data that are later bundled
 * into a callback and handed off to a
 * <code>LoginModule</code>. This handler is supposed to set an instance of
 * this class as THE <code>CallbackHandler</code> when
 * instantiating a <code>LoginContext</code>.
 *
 */

public class TLSAuthenticationCallbackHandler implements CallbackHandler {

    private final String m_username;
    private final String m_password;

    /**
     * Constructor of <code>TLSAuthenticationCallbackHandler</code> class.
     *
     * @param name     username
     * @param password password
     */
    public TLSAuthenticationCallbackHandler(String name, String password) {
        m_username = name;
        m_password = password;
    }

    /*
     * (non-Javadoc)
     * @see javax.security.auth.callback.CallbackHandler#handle(javax.security
     * .auth.callback.Callback[])
     */
    public void handle(Callback[] callbacks)
            throws IOException, UnsupportedCallbackException {

        // A null array fails here only when assertions are enabled; otherwise it fails at
        // callbacks.length with a NullPointerException.
        assert (callbacks != null) : "Invalid callbacks value. This parameter cannot be null.";

        for (int i = 0; i < callbacks.length; i++) {
            Callback callback = callbacks[i];
            // Callbacks are filled in array order, and an unsupported one stops the loop after the
            // earlier ones were already filled.
            if (callback instanceof NameCallback) {
                NameCallback nc = (NameCallback)callback;
                nc.setName(m_username);
            }
            else if (callback instanceof PasswordCallback) {
                PasswordCallback pc = (PasswordCallback)callback;
                // The password given to the constructor must not be null whenever a
                // PasswordCallback is requested.
                pc.setPassword(m_password.toCharArray());
            }
            else {
                throw new UnsupportedCallbackException(callback,
                        "This handle only supports either NameCallback or PasswordCallback.");
            }
        }
    }
}
